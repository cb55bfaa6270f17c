package com.meltavex.meltavex2.logical.learnmethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The running learn session's controller; null while no learn session runs.
 */
public class BYLearnController {
	private static BYLearnController instance;
	private boolean examMode;
	private final List<BYMessage> messages = new ArrayList<>();

	public static BYLearnController getInstance() {
		return instance;
	}

	public boolean isExamMode() {
		return examMode;
	}

	public void sendMessage(BYMessage message) {
		messages.add(message);
	}
}
