/*
 * Carries an event name and its argument from EventDispatcher to registered handlers.
 */
package com.callatix.smartfurniture.bean;

/** 事件通知: 事件名 + 参数 */
public class Notification {
    public final String name;
    public final Object arg;

    public Notification(String name, Object arg) {
        this.name = name;
        this.arg = arg;
    }
}
