/*
 * Holds a red packet's data as a Gson-mapped bean that also implements Serializable. Gson uses the
 * field names as JSON keys by default, so renaming a field changes the stored and received message
 * format. MessageExt serializes it under codes 3 and 95, and for code 95 it rewrites src_user,
 * dest_user and notes before storing.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class RedPacketMeta implements Serializable {

    /**
     * red packet id
     */
    private String reb_packet_id;

    /**
     * notes
     */
    private String notes;

    private String send_user_mail;

    private float money;

    private int amount;

    private int status;

    private int chat_type;

    /**
     * from
     */
    private String src_user;

    /**
     * to
     */
    private String dest_user;

    public String getReb_packet_id() {
        return reb_packet_id;
    }

    public void setReb_packet_id(String reb_packet_id) {
        this.reb_packet_id = reb_packet_id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSend_user_mail() {
        return send_user_mail;
    }

    public void setSend_user_mail(String send_user_mail) {
        this.send_user_mail = send_user_mail;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChat_type() {
        return chat_type;
    }

    public void setChat_type(int chat_type) {
        this.chat_type = chat_type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * MessageExt compares this value with the logged-in user's nickname and may replace it with
     * the localized you string.
     */
    public String getSrc_user() {
        return src_user;
    }

    public void setSrc_user(String src_user) {
        this.src_user = src_user;
    }

    public String getDest_user() {
        return dest_user;
    }

    public void setDest_user(String dest_user) {
        this.dest_user = dest_user;
    }

    /**
     * 解析JSON，解析失败时返回null.
     */
    public static RedPacketMeta fromJSON(String json) {
        // Any exception, not only a JSON syntax error, becomes null. The MessageExt callers that
        // read its fields check for null first.
        try {
            return new Gson().fromJson(json, RedPacketMeta.class);
        } catch (Exception e) {
            return null;
        }
    }
}
