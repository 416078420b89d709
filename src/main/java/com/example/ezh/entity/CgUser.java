/*
 * Serializable user profile, shown by property path as on the personal page bound through data.
 * tags. Most fields are read-only; only password and head image URL have setters. The logo getter
 * derives its value from headImageUrl instead of returning its stored field.
 */
package com.example.ezh.entity;

import java.io.Serializable;

/**
 * 用户（学生 type=0，教师 type=1）；ReplyNoticeActivity 按属性名反射调用各 getter
 */
public class CgUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;// 用户id

	/**
	 * Boxed Integer, so it stays null when absent, unlike type.
	 */
	private Integer uid;// 自增id

	private String account;// 账号

	private String password;// 密码（本地保存的是加密后的）

	private String name;// 姓名

	/**
	 * Primitive int, so a missing value defaults to 0.
	 */
	private int type;// 用户类型 0 学生 1 教师

	private String sex;// 性别

	private String birthday;// 出生日期

	private String idcard;// 身份证号

	private String phone;// 手机号码

	/**
	 * Path EMail reaches getEMail, because getValue upper-cases only the first letter before
	 * prefixing get.
	 */
	private String EMail;// 邮箱

	private String hometown;// 籍贯

	private String headImageUrl;// 头像

	private String headImageUrlLOGO;// 头像缩略图

	private String className;// 班级

	private String grade;// 年级

	private String major;// 专业

	private String studentNumber;// 学号

	private String schoolName;// 学校

	private String schoolMajor;// 入学专业

	private String schoolTime;// 入学年份

	public String getId() {
		return id;
	}

	public Integer getUid() {
		return uid;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getSex() {
		return sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getIdcard() {
		return idcard;
	}

	public String getPhone() {
		return phone;
	}

	public String getEMail() {
		return EMail;
	}

	public String getHometown() {
		return hometown;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	/**
	 * 头像缩略图：在扩展名前加 "_logo"，如 "a/b.png" 为 "a/b_logo.png"
	 */
	public String getHeadImageUrlLOGO() {
		String p = this.headImageUrl;
		try {
			// A URL already containing _logo is kept; a null URL or one without a dot throws
			// inside the try and is returned as it is, so the result may be null.
			if (p.indexOf("_logo") < 0) {
				p = p.substring(0, p.lastIndexOf(".")) + "_logo" + p.substring(p.lastIndexOf("."));
			}
		} catch (Exception e) {
		}
		// The computed value overwrites the stored field on each call, so a value held in that
		// field is never returned as it was.
		headImageUrlLOGO = p;
		return headImageUrlLOGO;
	}

	public String getClassName() {
		return className;
	}

	public String getGrade() {
		return grade;
	}

	public String getMajor() {
		return major;
	}

	public String getStudentNumber() {
		return studentNumber;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getSchoolMajor() {
		return schoolMajor;
	}

	public String getSchoolTime() {
		return schoolTime;
	}
}
