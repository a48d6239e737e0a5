package spry.model;

import java.io.Serializable;

/**
 * The test step of an insertion (its test code) and the mode it ran in.
 */
public class TestStep implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final ModeCode mode;

	public TestStep(String name, ModeCode mode) {
		this.name = name;
		this.mode = mode;
	}

	public ModeCode getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return name == null ? "" : name;
	}
}
