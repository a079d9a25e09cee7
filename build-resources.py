#!/usr/bin/env python3
"""Build step run by pom.xml (generate-sources): turns the unpacked AARs into what the
Android build would make of them, with Debian's aapt.

  1. each AAR's classes.jar is unpacked into target/classes, so that javac, kotlinc and
     the tests see the library classes (Maven puts no AAR on a class path);
  2. each AAR's res/ is copied to target/aar-res/<name>, with the three rewrites that
     Debian's aapt needs (see shared notes: <id/>, format on android: attrs, "@id/" in layouts);
  3. aapt builds the resource package target/resources.ap_ and the R classes of the app
     (com.renvovan.rbchat), of com.white.sugar.im and of every library package.
An AAR built on the old support library (uCrop 2.2.0) is "jetified" on the way, as the Android
build does: its classes' and layouts' support-library names become the AndroidX ones (SUPPORT).
"""
import os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1] if len(sys.argv) > 1 else "."
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
res_out = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
ap = os.path.join(target, "resources.ap_")

ID = re.compile(r'<id name="([^"]+)"\s*/>')
ANDROID_ATTR = re.compile(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>|<attr name="(android:[^"]+)" format="[^"]*"\s*/>')

def rewrite(path, layout):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = ID.sub(r'<item type="id" name="\1"/>', text)
    new = ANDROID_ATTR.sub(lambda m: '<attr name="%s"/>' % (m.group(1) or m.group(2)), new)
    if layout:
        new = new.replace('"@id/', '"@+id/')
        for old, jx in SUPPORT.items():
            new = new.replace(old.replace("/", "."), jx.replace("/", "."))
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)

# support-library class -> AndroidX class, for the names the served AARs use
SUPPORT = {
    "android/support/v4/app/Fragment": "androidx/fragment/app/Fragment",
    "android/support/v4/content/ContextCompat": "androidx/core/content/ContextCompat",
    "android/support/v7/app/ActionBar": "androidx/appcompat/app/ActionBar",
    "android/support/v7/app/AppCompatActivity": "androidx/appcompat/app/AppCompatActivity",
    "android/support/v7/widget/Toolbar": "androidx/appcompat/widget/Toolbar",
    "android/support/annotation/": "androidx/annotation/",
}

def jetify_class(data):
    """The class file with SUPPORT applied to its constant pool's UTF-8 entries."""
    out, i = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], "big")
    k = 1
    while k < count:
        tag = data[i]
        if tag == 1:
            n = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + n].decode("utf-8", "surrogatepass")
            for old, new in SUPPORT.items():
                text = text.replace(old, new)
            b = text.encode("utf-8", "surrogatepass")
            out += bytes([1]) + len(b).to_bytes(2, "big") + b
            i += 3 + n
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5,
                    15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            k += 1 if tag in (5, 6) else 0
        k += 1
    return bytes(out + data[i:])

shutil.rmtree(res_out, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)
def unpack(folder):
    for f in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if f.endswith(".aar"):
            dest = os.path.join(folder, f[:-4])
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, f)) as z:
                z.extractall(dest)
            yield dest

list(unpack(os.path.join(target, "test-aars")))
res_dirs, packages = [], []
for aar in unpack(aars):
    name = os.path.basename(aar)
    jar = os.path.join(aar, "classes.jar")
    if os.path.isfile(jar):
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith(".class") and not entry.startswith("META-INF/"):
                    data = z.read(entry)
                    if b"android/support/" in data:
                        data = jetify_class(data)
                    dest_class = os.path.join(classes, entry)
                    os.makedirs(os.path.dirname(dest_class), exist_ok=True)
                    with open(dest_class, "wb") as f:
                        f.write(data)
    manifest = os.path.join(aar, "AndroidManifest.xml")
    res = os.path.join(aar, "res")
    if os.path.isdir(res) and os.listdir(res) and os.path.isfile(manifest):
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        dest = os.path.join(res_out, name)
        shutil.copytree(res, dest)
        for root, _, files in os.walk(dest):
            for f in files:
                if f.endswith(".xml"):
                    rewrite(os.path.join(root, f), os.path.basename(root).startswith("layout"))
        res_dirs.append(dest)
        packages.append(package)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(base, "src/main/res")]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "-F", ap,
        "--extra-packages", ":".join(sorted(set(packages)) + ["com.white.sugar.im"])]
sys.exit(subprocess.call(cmd))
