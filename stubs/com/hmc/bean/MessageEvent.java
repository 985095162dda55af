// Stand-in for the maker's base library (com.hmc, not served): an event posted on EventBus, a flag with its message.
package com.hmc.bean;

public class MessageEvent {
    private final int flag;
    private final String message;

    public MessageEvent(int flag, String message) {
        this.flag = flag;
        this.message = message;
    }

    public int getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageEvent{flag=" + flag + ", message=" + message + "}";
    }
}
