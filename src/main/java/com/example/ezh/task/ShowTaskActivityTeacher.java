package com.example.ezh.task;

/**
 * 任务详情（教师），同学生的
 */
public class ShowTaskActivityTeacher extends ShowTaskActivityStudent {
}
