/*
 * Carries one student's leave request to a teacher: who asked, the requested period, the leave
 * type, a remark, and the review outcome with its time and reason. getTypeSTR and getStatusSTR
 * turn the numeric type and status into Chinese labels and write them into their fields on each
 * call. A value passed to setTypeSTR is always replaced once its getter runs, as is one passed to
 * setStatusSTR when the status is 0, 1 or -1. getAddtimeShort likewise recomputes a short display
 * time from addtime.
 */
package com.example.ezh.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CgLeave implements Serializable
{
	private String id;//请假id（主键）

	private Integer uid;//学生id

	private String userId;//学生userId

	private CgUser user;//学生信息

	private String teacherUserId;//老师userId

	private CgUser teacherUser;//老师信息
	
	/**
	 * The 0 default holds only for the no-argument constructor; the full constructor assigns its
	 * argument, which may be null.
	 */
	private Integer status = 0;// 审核状态 0 未审核 -1 审核拒绝 1审核通过

	private String addtime;//请假时间

	private String startTime;//请假开始时间

	private String endTime;//请假结束时间
	
	private String examineTime;//审核时间

	private Integer type;//请假类型 0 事假 1 病假 其他值为其他

	private String remark;//请假说明

	private String reason;//审核未通过原因
	
	private String typeSTR;
	
	private String statusSTR;
	
    private String addtimeShort;// 发布信息时间缩短 

	public CgLeave()
	{
		super();
	}
	
	

	/**
	 * Sets every stored field and both linked users; typeSTR, statusSTR and addtimeShort are left
	 * to their getters.
	 */
	public CgLeave(String id, Integer uid, String userId, CgUser user, String teacherUserId, CgUser teacherUser,
			Integer status, String addtime, String startTime, String endTime, String examineTime, Integer type,
			String remark, String reason) {
		super();
		this.id = id;
		this.uid = uid;
		this.userId = userId;
		this.user = user;
		this.teacherUserId = teacherUserId;
		this.teacherUser = teacherUser;
		this.status = status;
		this.addtime = addtime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.examineTime = examineTime;
		this.type = type;
		this.remark = remark;
		this.reason = reason;
	}



	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Integer getUid()
	{
		return uid;
	}

	public void setUid(Integer uid)
	{
		this.uid = uid;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public CgUser getUser()
	{
		return user;
	}

	public void setUser(CgUser user)
	{
		this.user = user;
	}

	public String getTeacherUserId()
	{
		return teacherUserId;
	}

	public void setTeacherUserId(String teacherUserId)
	{
		this.teacherUserId = teacherUserId;
	}

	public CgUser getTeacherUser()
	{
		return teacherUser;
	}

	public void setTeacherUser(CgUser teacherUser)
	{
		this.teacherUser = teacherUser;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getAddtime()
	{
		return addtime;
	}

	public void setAddtime(String addtime)
	{
		this.addtime = addtime;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getExamineTime() {
		return examineTime;
	}

	public void setExamineTime(String examineTime) {
		this.examineTime = examineTime;
	}

	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getTypeSTR() {
		// Switching unboxes type, so a null type throws NullPointerException here. Every non-null
		// value gets a label through the default branch.
		switch(this.type){
			case 0:typeSTR = "事假";break;
			case 1:typeSTR = "病假";break;
			default:typeSTR = "其他";break;
		}
		return typeSTR;
	}

	public void setTypeSTR(String typeSTR) {
		this.typeSTR = typeSTR;
	}

	public String getStatusSTR() {
		// There is no default branch: a status such as 2 leaves statusSTR at its previous value,
		// null if it was never set. A null status throws NullPointerException on unboxing.
		switch(this.status){
			case 0:statusSTR = "未处理";break;
			case 1:statusSTR = "已审核";break;
			case -1:statusSTR = "已拒绝";break;
		}
		return statusSTR;
	}

	public void setStatusSTR(String statusSTR) {
		this.statusSTR = statusSTR;
	}

	/**
	 * Parses addtime as yyyy-MM-dd HH:mm:ss. Gives HH:mm when the date is today's,
	 * otherwise MM-dd. On failure the trace is printed and the previous value is returned.
	 */
	public String getAddtimeShort() {
		 SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
		 SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		try {
			Date now = new Date();
	        Date date = dateTimeFormat.parse(this.getAddtime());
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(now);
	        // Read today's values first, because the same Calendar is then reset to the parsed
	        // date.
	        int day = calendar.get(Calendar.DAY_OF_YEAR);
	        int year = calendar.get(Calendar.YEAR);
	        calendar.setTime(date);
	        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
	        // For example, addtime on day 100 with today day 101 gives -1, so MM-dd is shown.
	        int days = day1-day;
	        // calendar.get(YEAR) here reads the parsed date's year, so a matching day-of-year in a
	        // different year still gives MM-dd.
	        if(days==0 && calendar.get(Calendar.YEAR)==year){
		    	 addtimeShort = timeFormat.format(date);
		     }else{
		    	 addtimeShort = dayFormat.format(date);
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addtimeShort;
	}

	public void setAddtimeShort(String addtimeShort) {
		this.addtimeShort = addtimeShort;
	}
	
}
