/*
 * Checks that the reload marker is per thread, and that waitReloading blocks until a reload
 * running on another thread has exited.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class FacesConfiguratorUtilTest {

  @Test
  public void requestsWaitUntilTheReloadOnAnotherThreadExits() throws Exception {
    final CountDownLatch entered = new CountDownLatch(1);
    final AtomicBoolean exited = new AtomicBoolean();
    Thread reload = new Thread(() -> {
      FacesConfiguratorUtil.enterReload();
      entered.countDown();
      try {
        // The pause keeps the reload open long enough that waitReloading on the test thread really
        // has to wait.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The flag is set before exitReload, so it can only be false at the assertion if
      // waitReloading returned while the reload was still open.
      exited.set(true);
      FacesConfiguratorUtil.exitReload();
    });
    reload.start();
    entered.await();

    assertFalse("the reload marker belongs to the reloading thread", FacesConfiguratorUtil.isReloading());
    FacesConfiguratorUtil.waitReloading();
    assertTrue(exited.get());
    reload.join();
  }
}
