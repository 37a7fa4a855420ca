/*
 * Checks that profile properties passed to setVirtualSessionProperties reconfigure the
 * WebVirtualTerminal's emulation: terminal type and columns apply, unset rows keep 24, and the
 * answerback is WebTerm.
 */
package com.sshtools.terminal.vt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.web.WebVirtualTerminal;

import org.junit.jupiter.api.Test;

class TerminalUtilTest {

	@Test
	void profilePropertiesChangeTheEmulation() throws Exception {
		WebVirtualTerminal vt = new WebVirtualTerminal();
		ResourceProfile profile = new ResourceProfile();
		profile.setApplicationProperty("terminal.type", "vt100");
		profile.setApplicationProperty("terminal.columns", "132");
		vt.setVirtualSessionProperties(profile);
		TerminalEmulation emulation = vt.getEmulation();
		assertEquals("vt100", emulation.getTerminalType());
		assertEquals(132, emulation.getColumns());
		// Rows were not set, so the default of 24 remains.
		assertEquals(24, emulation.getRows());
		assertEquals("WebTerm", emulation.getAnswerBack());
		profile.setApplicationProperty("terminal.rows", "40");
		// Applying the changed profile again resizes the same emulation object to 40 rows.
		vt.setVirtualSessionProperties(profile);
		assertEquals(40, emulation.getRows());
	}
}
