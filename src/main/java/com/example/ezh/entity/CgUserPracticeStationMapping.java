/*
 * Links one user to one practice station by their ids. It can also carry the loaded user, the
 * station and the user's electronic-fence mapping, plus a selection flag. The constructor fills
 * only uid and the two ids; id, the linked objects and the flag keep their defaults until set.
 */
package com.example.ezh.entity;

import java.io.Serializable;

public class CgUserPracticeStationMapping implements Serializable
{
    private String id;// entity id

    private Integer uid;// entity uid

    private String practiceStationId;// entity 实习点id

    private String userId;// entity 用户id

    private CgUser user;// 关联的实习生

    private CgPracticeStation practiceStation;// 关联的实习点

    private CgUserElectronicFenceMapping userElectronicFenceMapping;// 关联的实习生-实习点-电子围栏关系
    
    /**
     * A primitive boolean, so it starts false and can never be null. Its getter follows the
     * JavaBeans is-prefix form, which makes the bean property "select".
     */
    private boolean select;// 是否选中
    
    public CgUserPracticeStationMapping()
    {
        super();
    }

    /**
     * Argument order is practiceStationId before userId; both are Strings, so swapping them still
     * compiles and stores the ids the wrong way round.
     */
    public CgUserPracticeStationMapping(Integer uid, String practiceStationId, String userId)
    {
        super();
        this.uid = uid;
        this.practiceStationId = practiceStationId;
        this.userId = userId;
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

    public String getPracticeStationId()
    {
        return practiceStationId;
    }

    public void setPracticeStationId(String practiceStationId)
    {
        this.practiceStationId = practiceStationId;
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

    public CgPracticeStation getPracticeStation()
    {
        return practiceStation;
    }

    public void setPracticeStation(CgPracticeStation practiceStation)
    {
        this.practiceStation = practiceStation;
    }

    public CgUserElectronicFenceMapping getUserElectronicFenceMapping()
    {
        return userElectronicFenceMapping;
    }

    public void setUserElectronicFenceMapping(CgUserElectronicFenceMapping userElectronicFenceMapping)
    {
        this.userElectronicFenceMapping = userElectronicFenceMapping;
    }

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
    
}
