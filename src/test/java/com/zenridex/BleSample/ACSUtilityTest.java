package com.zenridex.BleSample;

import static com.zenridex.BleSample.AppCallback.idle;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACSUtilityTest {

	@Test
	public void startBindsTheServiceAndReportsReady() {
		AppCallback app = new AppCallback(false);
		new ACSUtility(RuntimeEnvironment.getApplication(), app);
		idle();
		assertEquals(Arrays.asList("utilReadyForUse"), app.events);
	}
}
