/*
 * Tests JHttpServletRequestWrapper, which first serves the container's String[] parameter map and
 * then a caller's map of mixed values.
 */
package com.welvolor.modulelink.mvc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class JHttpServletRequestWrapperTest {

	@Test
	public void readsContainerParametersThenTheCallers() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, String[]> containerMap = new HashMap<String, String[]>();
		containerMap.put("name", new String[] { "Ann", "Bo" });
		// An empty array reads as a null first value.
		containerMap.put("empty", new String[0]);
		when(request.getParameterMap()).thenReturn(containerMap);
		JHttpServletRequestWrapper wrapper = new JHttpServletRequestWrapper(request);

		assertEquals("Ann", wrapper.getParameter("name"));
		assertArrayEquals(new String[] { "Ann", "Bo" }, wrapper.getParameterValues("name"));
		assertNull(wrapper.getParameter("empty"));
		assertNull(wrapper.getParameterValues("missing"));
		assertEquals(new HashSet<String>(Arrays.asList("name", "empty")),
				new HashSet<Object>(Collections.list(wrapper.getParameterNames())));
		// The container map is fetched once for all the reads above.
		verify(request, times(1)).getParameterMap();
		assertSame(request, wrapper.getRequest());

		Map<String, Object> callerMap = new HashMap<String, Object>();
		// A single Integer reads as "3" and as a one-element array.
		callerMap.put("age", 3);
		callerMap.put("city", new String[] { "Oslo" });
		wrapper.setParameterMap(callerMap);
		assertEquals("3", wrapper.getParameter("age"));
		assertArrayEquals(new String[] { "3" }, wrapper.getParameterValues("age"));
		assertEquals("Oslo", wrapper.getParameter("city"));
		// The caller's map replaces the container's values, so name is gone.
		assertNull(wrapper.getParameter("name"));
		// The wrapper returns the caller's own map instance.
		assertSame(callerMap, wrapper.getParameterMap());
		assertThrows(NullPointerException.class, () -> wrapper.setParameterMap(null));
	}
}
