/*
 * Rewrites a named class's bytecode at runtime with Javassist so that chosen methods first consult
 * a static pre-processor field. One lazily built ClassPool, extended with the context class
 * loader, serves both the existence check and the rewrite. installPreProcessor requires the class
 * to exist and not be recorded yet. It then adds the field, selects declared methods by name,
 * optional parameter type names and optional modifier bits, and inserts a guard at each method's
 * start. Finally it defines the class beside a neighbor class and records its name in a
 * synchronized set.
 */
package com.calnelor.xstop.spring.util;

import com.calnelor.xstop.spring.model.PreProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavassistUtil {
    private static final Logger log = LoggerFactory.getLogger(JavassistUtil.class);
    /**
     * Volatile so that the unlocked first check in the getter sees a fully published pool.
     */
    private static volatile ClassPool cacheClassPool;
    /**
     * Names of classes already rewritten and defined; read and written only through the
     * synchronized methods below.
     */
    private static final Set<String> modifiedClassCache = new HashSet<>();

    /***
     * singleton ClassPool
     * @return ClassPool has been appended with current thread's context class loader
     */
    public static ClassPool getStopSingletonClassPool() {
        if (cacheClassPool != null) {
            return cacheClassPool;
        }
        synchronized (ClassPool.class) {
            // The second check stops two racing threads from both appending the loader path.
            if (cacheClassPool != null) {
                return cacheClassPool;
            }
            cacheClassPool = ClassPool.getDefault();
            cacheClassPool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
        }
        return cacheClassPool;
    }

    @SneakyThrows
    public static boolean checkClassIfExist(String className) {
        ClassPool pool = getStopSingletonClassPool();
        CtClass ctClass = pool.getOrNull(className);
        if (ctClass == null) {
            return false;
        }
        // Detaching drops this CtClass from the pool, so the later get in installPreProcessor
        // loads a fresh one.
        ctClass.detach();
        return true;
    }

    /***
     * 在指定方法里加入自定义前置处理器
     * @param targetClass 目标
     * @param neighbor 与目标同包的类
     * @param targetMethod 指定方法
     * @param modifiers 方法访问修饰符
     * @param argumentTypes 参数类型
     * @param preProcessorClass 预处理器类
     */
    @SneakyThrows
    public static boolean installPreProcessor(String targetClass,
                                              Class<?> neighbor,
                                              String targetMethod,
                                              Integer modifiers,
                                              String[] argumentTypes,
                                              Class<? extends PreProcessor> preProcessorClass) {
        if (!checkClassIfExist(targetClass)) {
            log.info(String.format("%s 未找到，无法做字节码变更处理", targetClass));
            return false;
        }

        // Returns false rather than adding the field a second time to an already defined class.
        if (isClassModified(targetClass)) {
            log.info(String.format("%s 已做过字节码变更处理", targetClass));
            return false;
        }

        ClassPool classPool = getStopSingletonClassPool();
        CtClass ctClass = classPool.get(targetClass);

        // The field starts as null, so the inserted guard does nothing until something assigns it.
        CtField preProcessorField = CtField.make(
                String.format("public static %s _preProcessor;", preProcessorClass.getName()), ctClass);
        ctClass.addField(preProcessorField);

        CtMethod[] ctMethods = Arrays.stream(ctClass.getDeclaredMethods())
                .filter(t -> {
                    CtClass[] parameterTypes;
                    try {
                        parameterTypes = t.getParameterTypes();
                    } catch (NotFoundException ex) {
                        // A method whose parameter types cannot be resolved is treated as having
                        // none, so it matches only when argumentTypes is null or empty.
                        parameterTypes = new CtClass[0];
                    }
                    return t.getName().equals(targetMethod) &&
                            (argumentTypes == null || parametersEqual(parameterTypes, argumentTypes)) &&
                            (modifiers == null || (t.getModifiers() & modifiers) == modifiers);
                })
                .toArray(CtMethod[]::new);

        if (ctMethods.length == 0) {
            log.warn("未找到 {} 方法", targetMethod);
            return false;
        }

        // When run() returns an array whose element 0 is not Boolean.TRUE, the method returns
        // element 1, cast by $r to its return type, and skips its body. Otherwise the original
        // body runs.
        String code = "\n" +
              "if (this._preProcessor != null) {\n" +
              "    Object[] r = this._preProcessor.run(); \n" +
              "    if (r[0] != Boolean.TRUE) {\n" +
              "        return ($r)r[1];\n" +
              "    }\n" +
              "}";
        for (CtMethod ctMethod : ctMethods) {
            ctMethod.insertBefore(code);
        }
        // The name is recorded only after the class is defined, so a thrown failure leaves it
        // unrecorded.
        ctClass.toClass(neighbor);
        setModifiedClassNameToCache(targetClass);
        return true;
    }

    /** 比较入参与参参数的数目与类型是否相同 */
    public static boolean parametersEqual(CtClass[] parameterTypes, String[] argumentTypes) {
        if (parameterTypes.length != argumentTypes.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            // Javassist names are compared exactly, e.g. "int", "java.lang.String" or "int[]".
            String parameterTypeName = parameterTypes[i].getName();
            String argumentTypeName = argumentTypes[i];
            if (!Objects.equals(parameterTypeName, argumentTypeName)) {
                return false;
            }
        }
        return true;
    }

    public synchronized static boolean isClassModified (String className) {
        return modifiedClassCache.contains(className);
    }

    private synchronized static void setModifiedClassNameToCache(String className) {
        modifiedClassCache.add(className);
    }
}
