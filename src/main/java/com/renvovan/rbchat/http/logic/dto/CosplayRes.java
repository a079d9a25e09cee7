/*
 * Maps one Cosplay resource record onto eleven string properties, each with a matching getter and
 * setter and no logic of its own. Sizes, the download count and the creation time are all kept as
 * strings, so any arithmetic or ordering on them must parse them first.
 */
package com.renvovan.rbchat.http.logic.dto;

import java.io.Serializable;

/**
 * Cosplay资源的数据映射对象。
 * 
 */
public class CosplayRes implements Serializable
{
	/**
	 * The class is Serializable but declares no serialVersionUID, so the stream identifier is
	 * computed from the class shape. Adding or renaming a field here therefore stops older
	 * serialized instances from being read back.
	 */
	private String res_id;
	private String res_name;
	/**
	 * res_human_size is a separate field from res_size, and setting one never updates the other.
	 */
	private String res_human_size;
	
	private String res_size;
	private String flag_type;
	private String download_count;
	private String create_time;
	private String cover_pic_path;
	private String res_path;
	private String res_status;
	private String res_bz;
	
	public String getRes_id() {
		return res_id;
	}
	public void setRes_id(String res_id) {
		this.res_id = res_id;
	}
	public String getRes_name() {
		return res_name;
	}
	public void setRes_name(String res_name) {
		this.res_name = res_name;
	}
	public String getRes_human_size() {
		return res_human_size;
	}
	public void setRes_human_size(String res_human_size) {
		this.res_human_size = res_human_size;
	}
	public String getRes_size() {
		return res_size;
	}
	public void setRes_size(String res_size) {
		this.res_size = res_size;
	}
	public String getFlag_type() {
		return flag_type;
	}
	public void setFlag_type(String flag_type) {
		this.flag_type = flag_type;
	}
	public String getDownload_count() {
		return download_count;
	}
	public void setDownload_count(String download_count) {
		this.download_count = download_count;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public String getCover_pic_path() {
		return cover_pic_path;
	}
	public void setCover_pic_path(String cover_pic_path) {
		this.cover_pic_path = cover_pic_path;
	}
	public String getRes_path() {
		return res_path;
	}
	public void setRes_path(String res_path) {
		this.res_path = res_path;
	}
	public String getRes_status() {
		return res_status;
	}
	public void setRes_status(String res_status) {
		this.res_status = res_status;
	}
	public String getRes_bz() {
		return res_bz;
	}
	public void setRes_bz(String res_bz) {
		this.res_bz = res_bz;
	}
}
