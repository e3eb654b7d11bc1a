// Stand-in for the host SDK's weak wrappers: the listener is held weakly and skipped once gone.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  public static ClassEventListener weak(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }
}
