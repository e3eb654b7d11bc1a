// Stand-in for the host SDK's reloader: reload listeners by class and before-reload checks.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Reloader {
  private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final Set<Runnable> beforeReloadChecks = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    List<ClassEventListener> list = listeners.get(klass);
    if (list == null) {
      listeners.put(klass, list = new ArrayList<ClassEventListener>());
    }
    list.add(listener);
  }

  public synchronized void addBeforeReloadCheck(Runnable check) {
    beforeReloadChecks.add(check);
  }

  /**
   * The host's part when a changed class is picked up: the before-reload checks run, then the
   * listeners of that class or of a subclass of it get a reload event.
   */
  public void classChanged(Class<?> changed) {
    List<Runnable> checks;
    List<ClassEventListener> toCall = new ArrayList<ClassEventListener>();
    synchronized (this) {
      checks = new ArrayList<Runnable>(beforeReloadChecks);
      for (Map.Entry<Class<?>, List<ClassEventListener>> e : listeners.entrySet()) {
        if (changed.isAssignableFrom(e.getKey())) {
          toCall.addAll(e.getValue());
        }
      }
    }
    for (Runnable check : checks) {
      check.run();
    }
    for (ClassEventListener listener : toCall) {
      listener.onClassEvent(1, changed);
    }
  }
}
