/*
 * Records a friend or follow link from one user (self) to another (target), with a status, a
 * follow flag and the time it was added. The constructor fills only uid, the two user ids and
 * status; id, isFollow, addtime and the linked user objects wait for setters. getAddtimeShort
 * derives a short display time from addtime on each call.
 */
package com.example.ezh.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CgUserFriend implements Serializable
{
    private String id;// entity 好友关系id
    
    private Integer uid;// entity 自增id

    private String selfUserId;// entity 我的id

    private String targetUserId;// entity 好友的id

    private Integer status;// entity 状态

    private CgUser selfUser;// 关联用户（我的用户）

    private CgUser targetUser;// 关联用户（好友用户）
    
    private Integer isFollow;// 是否已关注
    
    private String addtime;// 关注时间
    
    private String addtimeShort;// 发布信息时间缩短 

    public CgUserFriend()
    {
        super();
    }

    /**
     * Leaves addtime null, so getAddtimeShort on an object built only this way fails in parse and
     * returns null.
     */
    public CgUserFriend(Integer uid, String selfUserId, String targetUserId, Integer status)
    {
        super();
        this.uid = uid;
        this.selfUserId = selfUserId;
        this.targetUserId = targetUserId;
        this.status = status;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
    
    public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getSelfUserId()
    {
        return selfUserId;
    }

    public void setSelfUserId(String selfUserId)
    {
        this.selfUserId = selfUserId;
    }

    public String getTargetUserId()
    {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId)
    {
        this.targetUserId = targetUserId;
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public CgUser getSelfUser()
    {
        return selfUser;
    }

    public void setSelfUser(CgUser selfUser)
    {
        this.selfUser = selfUser;
    }

    public CgUser getTargetUser()
    {
        return targetUser;
    }

    public void setTargetUser(CgUser targetUser)
    {
        this.targetUser = targetUser;
    }

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public Integer getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(Integer isFollow) {
		this.isFollow = isFollow;
	}

	/**
	 * Parses addtime as yyyy-MM-dd HH:mm:ss. Today gives HH:mm, any other day (of this or an
	 * earlier year) gives MM-dd. Each successful call overwrites the stored
	 * addtimeShort. A failed call keeps the previous value.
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
	        // These are read before the Calendar is reset to the parsed date, which it keeps for
	        // the year check below.
	        int day = calendar.get(Calendar.DAY_OF_YEAR);
	        int year = calendar.get(Calendar.YEAR);
	        calendar.setTime(date);
	        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
	        // Day-of-year difference: addtime on day 102 while today is day 101 gives 1, so a
	        // future date also shows MM-dd.
	        int days = day1-day;
	        // The year comes from the parsed date, so day 45 of two different years is not treated
	        // as today.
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
