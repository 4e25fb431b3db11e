package com.nornenix.ebook.app.utils;

/**
 * A message on the EventBus: key names the event (an EventNames constant or a fixed string), data carries its value.
 */
public class EventMessage<T> {
    private String key;
    private T data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
