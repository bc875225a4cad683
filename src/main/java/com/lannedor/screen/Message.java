/*
 * Carries one message: an int type and subtype, priority, timestamp, and an optional data object
 * and argument array; each constructor sets the type plus only the payload it takes.
 */
package com.lannedor.screen;

public class Message {
    public interface MessageFilter{
        boolean accept(Message msg);
    }
    
	public int priority = 0;
    public int type, subtype = 0;
    public long timestamp = 0;
    public Object[] args;
	public Object data;

	public Message(int type) {
		this.type = type;
	}
    public Message(int type, Object data) {
		this.type = type;
		this.data = data;
	}
    public Message(int type, Object data, Object[] args) {
		this.type = type;
		this.data = data;
		this.args = args;
	}
	public Message(int type, Object[] args) {
		this.type = type;
		this.args = args;
	}
	
}
