// Stand-in for the host SDK's class event listener; event type 1 is a reload.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
