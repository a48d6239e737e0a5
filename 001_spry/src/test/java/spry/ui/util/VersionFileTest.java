/*
 * Checks that VersionFile returns the same real version through a class and through a class
 * loader, and "Unknown" when the resource does not exist.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class VersionFileTest {

	@Test
	void readsTheVersionResourceByClassOrLoader() {
		String version = VersionFile.getVersion(VersionFile.class, "/spry/ui/QuickEditApp.version");
		assertNotEquals("Unknown", version);
		assertEquals(version, VersionFile.getVersionFromLoader(getClass().getClassLoader(), "/spry/ui/QuickEditApp.version"));
		assertEquals("Unknown", VersionFile.getVersion(VersionFile.class, "/spry/ui/Missing.version"));
	}
}
