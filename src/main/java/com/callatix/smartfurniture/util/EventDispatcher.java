/*
 * A process-wide registry that maps event names to handler methods found by reflection. register
 * stores a method taking a Notification from the target's class. post wraps the argument in one
 * Notification and queues a main-looper call for every matching entry, so handlers run later on
 * the UI thread. unregister drops a target's entries by identity.
 */
package com.callatix.smartfurniture.util;

import android.os.Handler;
import android.os.Looper;

import com.callatix.smartfurniture.bean.Notification;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 通知分发器：界面按事件名登记自己的处理方法，事件在主线程上调用它们
 */
public class EventDispatcher {
    private static EventDispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * @param methodName target 中以 Notification 为参数的方法名
     */
    public synchronized void register(Object target, String event, String methodName) {
        try {
            // getDeclaredMethod searches only the target's own class, not its superclasses.
            // setAccessible lets private handlers be called.
            Method method = target.getClass().getDeclaredMethod(methodName, Notification.class);
            method.setAccessible(true);
            registrations.add(new Registration(target, event, method));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(methodName, e);
        }
    }

    public synchronized void unregister(Object target) {
        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked.
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).target == target) {
                registrations.remove(i);
            }
        }
    }

    public synchronized void post(String event, Object arg) {
        final Notification notification = new Notification(event, arg);
        // Every handler of this post shares one Notification object. A target registered twice for
        // the same event is called twice.
        for (final Registration registration : registrations) {
            if (registration.event.equals(event)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registration.invoke(notification);
                    }
                });
            }
        }
    }

    private static final class Registration {
        final Object target;
        final String event;
        final Method method;

        Registration(Object target, String event, Method method) {
            this.target = target;
            this.event = event;
            this.method = method;
        }

        void invoke(Notification notification) {
            try {
                method.invoke(target, notification);
            } catch (Exception e) {
                // This runs on the main looper, so a handler failure surfaces there as an
                // IllegalStateException carrying the event name.
                throw new IllegalStateException(event, e);
            }
        }
    }
}
