/*
 * Plain holder of a call's id, duration, date and integer status.
 */
package com.daltavio.callbot.data.model;

import java.util.Date;

public class CallData {
    public String id;
    public float duration;
    public Date date;
    public int status;
}
