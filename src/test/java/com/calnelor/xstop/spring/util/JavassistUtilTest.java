package com.calnelor.xstop.spring.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.xstop.spring.model.PreProcessor;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.jupiter.api.Test;

class JavassistUtilTest {

  /**
   * Every call passes the same hook class and trailing arguments, so only the target, method and
   * parameter types vary.
   */
  private static boolean install(final String targetClass, final String method, final String... argumentTypes) {
    return JavassistUtil.installPreProcessor(targetClass, JavassistUtilTest.class, method, 1, argumentTypes,
        PreProcessor.class);
  }

  @Test
  void missingClassesMethodsAndParameterTypesAreNotRewritten() {
    String waver = JavassistUtilTest.class.getPackageName() + ".Waver";
    assertThat(install("com.calnelor.NoSuchClient", "wave", "java.lang.String")).isFalse();
    assertThat(install(waver, "greet", "java.lang.String")).isFalse();
    // The method name matches here but the parameter types do not, which also counts as missing.
    assertThat(install(waver, "wave", "int")).isFalse();
    // None of the three refused installs may mark the class as modified.
    assertThat(JavassistUtil.isClassModified(waver)).isFalse();
  }

  @Test
  void aClassIsRewrittenOnceAndItsHookDecidesWhetherTheBodyRuns() throws Exception {
    String greeter = JavassistUtilTest.class.getPackageName() + ".Greeter";
    assertThat(install(greeter, "greet", "java.lang.String")).isTrue();
    // A second install on an already rewritten class is refused, so the hook goes in once.
    assertThat(install(greeter, "greet", "java.lang.String")).isFalse();

    var hook = Greeter.class.getDeclaredField("_preProcessor");
    // A false first element skips the body, and the second element becomes the return value.
    hook.set(null, (PreProcessor) () -> new Object[]{false, "held"});
    assertThat(new Greeter().greet("pod")).isEqualTo("held");
    // With true the original body runs.
    hook.set(null, (PreProcessor) () -> new Object[]{true, null});
    assertThat(new Greeter().greet("pod")).isEqualTo("hello pod");
  }

  @Test
  void parametersMatchByCountAndExactTypeName() throws Exception {
    CtClass[] types = {ClassPool.getDefault().get("java.lang.String"), CtClass.intType};
    assertThat(JavassistUtil.parametersEqual(types, new String[]{"java.lang.String", "int"})).isTrue();
    assertThat(JavassistUtil.parametersEqual(types, new String[]{"java.lang.String"})).isFalse();
    // Type names are compared whole, so a simple name does not match the qualified one.
    assertThat(JavassistUtil.parametersEqual(types, new String[]{"String", "int"})).isFalse();
  }
}

/** Loaded only by its rewrite: the tests name it by string before that, and JUnit does not load it as a nested class. */
class Greeter {
  public String greet(final String name) {
    return "hello " + name;
  }
}

/** Never rewritten. */
class Waver {
  public String wave(final String name) {
    return "bye " + name;
  }
}
