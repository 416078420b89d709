/*
 * Holds one chat message, either as a stored row (sender id, content, add time, receiver id) or as
 * a display item (content, avatar, name, display type). Several getters compute their value on
 * each call rather than return the field. The avatar path gets a "_logo" suffix, the time is cut
 * out of addtime, and the short time is derived from addtime and the clock. So addtime must be set
 * in "yyyy-MM-dd HH:mm:ss" form before getTime or getAddtimeShort is read.
 */
package com.example.ezh.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CgChatRecord implements Serializable
{
	 private Integer id;// entity 主键

	    private String userId;// entity 消息发送消息方主人id

	    private String content;// entity 要发送或接收的消息

	    private String addtime;// entity 发送消息的时间

	    private String targetUserId;// entity 接收消息方的主人id
	    
    private String logoUrl;// 头像
	    
    private String name;//name
    
    private int type=0;//消息显示类型
	    
    private String time;// 消息发送时间
    
    private String addtimeShort;// 发送消息时间缩短 

    private CgUser user;// 关联的消息方的主人

    private CgUser targetUser;// 关联的接收消息方的主人

    public CgChatRecord()
    {
        super();
    }
    
    /**
     * Builds a display-only record: userId, addtime and targetUserId stay null, so getTime throws
     * until addtime is set.
     */
    public CgChatRecord(String content, String logoUrl, String name,int type)
	{
		super();
		this.content = content;
		this.logoUrl = logoUrl;
		this.name = name;
		this.type = type;
	}

	/**
	 * Builds a stored-message record; type stays 0 and both linked users stay null until their
	 * setters run.
	 */
	public CgChatRecord(String userId, String content, String addtime, String targetUserId)
    {
        super();
        this.userId = userId;
        this.content = content;
        this.addtime = addtime;
        this.targetUserId = targetUserId;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getAddtime()
    {
        return addtime;
    }

    public void setAddtime(String addtime)
    {
        this.addtime = addtime;
    }

    public String getTargetUserId()
    {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId)
    {
        this.targetUserId = targetUserId;
    }

	/**
	 * Returns a derived path and leaves the field unchanged: without "_logo" the suffix goes
	 * before the last dot, so "img/a.png" becomes "img/a_logo.png". A null field or a path with no
	 * dot throws inside the try, and the stored value is returned as it is.
	 */
	public String getLogoUrl() {
		String p = this.logoUrl;
		try{
			if(p.indexOf("_logo")<0){
				p = p.substring(0,p.lastIndexOf("."))+"_logo"+p.substring(p.lastIndexOf("."));
			}
		}catch(Exception e){}
		return p;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTime() {
		// Returns everything from the first space on, with the space kept, so "yyyy-MM-dd
		// HH:mm:ss" yields " HH:mm:ss". A null addtime, or one with no space, throws uncaught.
		return addtime.substring(addtime.indexOf(" "));
	}

	public void setTime(String time) {
		this.time = time;
	}

	public CgUser getUser()
    {
        return user;
    }

    public void setUser(CgUser user)
    {
        this.user = user;
    }

    public CgUser getTargetUser()
    {
        return targetUser;
    }

    public void setTargetUser(CgUser targetUser)
    {
        this.targetUser = targetUser;
    }

	/**
	 * Expects addtime as yyyy-MM-dd HH:mm:ss. Shows HH:mm when its date is today's,
	 * otherwise MM-dd. If parsing fails or addtime is null, the
	 * stack trace is printed and the last stored value is returned.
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
	        // Today's day-of-year and year are read before the same Calendar is moved to the
	        // parsed date.
	        int day = calendar.get(Calendar.DAY_OF_YEAR);
	        int year = calendar.get(Calendar.YEAR);
	        calendar.setTime(date);
	        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
	        int days = day1-day;
	        // calendar now holds the parsed date. Day 45 today and day 45 a year earlier gives
	        // days == 0, but the year check sends it to MM-dd.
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
