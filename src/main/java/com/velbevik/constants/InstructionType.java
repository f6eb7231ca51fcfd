package com.velbevik.constants;

/** Turn type of a route instruction, stored by name. */
public enum InstructionType {
	HEAD,
	CONTINUE,
	LEFT,
	RIGHT,
	SLIGHT_LEFT,
	SLIGHT_RIGHT,
	ENTER,
	EXIT,
	TAKEMETRO,
	TRANSIT,
	STOP
}
