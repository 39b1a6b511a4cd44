/*
 * Serializable holder for one message: an action code, its text, and a flag marking the last
 * message.
 */
package com.lorrotra.customerparaiso.transactions;

import java.io.Serializable;

public class EntityMessageData implements java.io.Serializable {
	private static final long serialVersionUID = 9178463713495654837L;
	/**
	 * Atributos de mensajeria
	 */
	public int Action;
	public String texto;
	public boolean last_msg = false;
}
