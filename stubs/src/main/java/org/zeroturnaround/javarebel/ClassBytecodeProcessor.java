// Stand-in for the host SDK's bytecode processor: gets a loading class's bytes, returns new ones.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
