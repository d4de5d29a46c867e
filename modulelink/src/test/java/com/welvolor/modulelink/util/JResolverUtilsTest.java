/*
 * Tests that JResolverUtils scans org.junit.runners through the test class loader and finds Runner
 * subtypes there. Both the exclusions given to setExclusions and those given later to
 * addExclusions are applied.
 */
package com.welvolor.modulelink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.Runner;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.Suite;
import org.junit.runners.parameterized.BlockJUnit4ClassRunnerWithParameters;

public class JResolverUtilsTest {

	@Test
	public void findsImplementationsInJarLessItsOwnExclusions() {
		// A mutable set, so any write made through addExclusions would show in the check at the
		// end.
		Set<String> exclusions = new HashSet<String>(Collections.singleton(Suite.class.getName()));
		JResolverUtils<Runner> utils = new JResolverUtils<Runner>();
		utils.setClassLoader(getClass().getClassLoader());
		utils.setExclusions(exclusions);
		utils.addExclusions(Collections.singleton("org.junit.runners.Parameterized"));

		Set<Class<? extends Runner>> classes = utils.findImplementations(Runner.class, "org.junit.runners")
				.getClasses();
		assertTrue(classes.contains(BlockJUnit4ClassRunner.class));
		assertTrue(classes.contains(BlockJUnit4ClassRunnerWithParameters.class));
		assertFalse(classes.contains(Suite.class));
		assertFalse(classes.contains(org.junit.runners.Parameterized.class));
		// The caller's set still holds only Suite after addExclusions.
		assertEquals(Collections.singleton(Suite.class.getName()), exclusions);
	}
}
