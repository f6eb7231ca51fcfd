package com.velbevik.model.expense;

/** An expense category or payment mode: its server id, names and symbol glyph. */
public class ExpenseOption {
	public int id;
	public String name;
	public String displayName;
	public String symbol;
	public boolean selected;

	public ExpenseOption(int id) {
		this.id = id;
	}
}
