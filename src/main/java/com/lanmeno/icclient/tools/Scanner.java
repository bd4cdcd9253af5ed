/*
 * Builds an inventory of the classes and methods found in jar and class files at a path.
 * getClassesAndMethods sends each matching file to addJar or addLooseClass. Jars are streamed
 * through parseJar, which recurses into nested jars. Every class is read with ASM, skipping method
 * bodies, and ListMethodsVisitor records each class and method with the state "unused". All scans
 * fill one shared result map, and errors are logged while the scan carries on.
 */
package com.lanmeno.icclient.tools;

import com.lanmeno.icclient.codeinventory.report.ClassDetail;
import com.lanmeno.icclient.codeinventory.report.JarDetail;
import com.lanmeno.icclient.codeinventory.report.MethodDetail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class Scanner {

    /**
     * The returned map is keyed by jar file name, or by package-root directory for loose classes.
     * It is empty when nothing matched or the directory walk failed.
     */
    public static Map<String, JarDetail> getClassesAndMethods(Path path) {
        Map<String, JarDetail> result = new HashMap<>();

        if (Files.isDirectory(path)) {
            // Walk the directory tree and add every jar and class file found in it.
            try (Stream<Path> files = Files.walk(path)) {
                files
                        .filter(Scanner::isJavaRelatedFile)
                        .forEach(f -> addJavaRelatedFile(f, result));
            } catch (IOException ex) {
                Logger.getLogger(Scanner.class.getName()).log(Level.SEVERE, "Unable to scan directories in " + path, ex);
            }
        } else {
            // A single jar or class file is added directly.
            if (isJavaRelatedFile(path)) {
                addJavaRelatedFile(path, result);
            }
        }

        return result;
    }

    /**
     * Checks if a file is related to Java (jar/class).
     *
     * @param path the file to check
     * @return true if the file is related to Java, false otherwise
     */
    public static boolean isJavaRelatedFile(Path path) {
        // The match ignores case, so "LIB.JAR" and "A.Class" both count.
        String filename = path.getFileName().toString().toLowerCase();
        return filename.endsWith(".jar") || filename.endsWith(".class");
    }

    private static void addJavaRelatedFile(Path path, Map<String, JarDetail> result) {
        if (path.getFileName().toString().toLowerCase().endsWith(".jar")) {
            addJar(path, result);
        } else if (path.getFileName().toString().toLowerCase().endsWith(".class")) {
            addLooseClass(path, result);
        }
    }

    private static void addJar(Path path, Map<String, JarDetail> map) {
        // The key is the bare file name, so two jars with the same name in different directories
        // share a key, and parseJar's put leaves only the later one's entry.
        String key = path.getFileName().toString();
        try (InputStream is = Files.newInputStream(path);
             ZipInputStream zipStream = new ZipInputStream(is)) {
            parseJar(zipStream, map, key);
        } catch (IOException ex) {
            Logger.getLogger(Scanner.class.getName()).log(Level.SEVERE,
                    "Unable to open " + path);
        }
    }

    private static void addLooseClass(Path path, Map<String, JarDetail> map) {
        try (InputStream is = Files.newInputStream(path)) {
            ClassReader classReader = new ClassReader(is);
            // Loose classes under the same package root get the same key, so they accumulate into
            // one shared JarDetail, which is looked up or created here.
            String key = toCodeInventoryKey(path, classReader.getClassName());
            JarDetail jarDetail = map.get(key);

            if (jarDetail == null) {
                jarDetail = new JarDetail();
                map.put(key, jarDetail);
            }

            // SKIP_CODE stops ASM from parsing method bodies; only class and method declarations
            // reach the visitor.
            classReader.accept(new ListMethodsVisitor(jarDetail), ClassReader.SKIP_CODE);
            map.put(key, jarDetail);
        } catch (IOException ioException) {
            System.err.println("Unable to open " + path);
        }
    }

    private static String toCodeInventoryKey(Path classFile, String className) {
        String absPath = classFile.toAbsolutePath().toString();
        if (Helper.isWindows()) {
            // When Helper.isWindows is true, a path such as C:\work\out becomes /C:/work/out, so
            // the slash-separated class name can be found in it.
            absPath = "/" + absPath.replace('\\', '/');
        }

        String classNameAsDir = className.replace('.', '/');
        // The key is the directory holding the package root, without a trailing slash. For
        // example, /work/out/com/a/B.class with class com/a/B gives "/work/out". A class file
        // outside its package's folders is keyed by the folder that holds it.
        int packageRoot = absPath.indexOf(classNameAsDir);
        // If the class name is not found, indexOf gives -1 and the folder is used instead;
        // /tmp/B.class holding com/a/B gives "/tmp".
        return absPath.substring(0, packageRoot > 0 ? packageRoot - 1 : absPath.lastIndexOf('/'));
    }

    private static void parseJar(ZipInputStream zipStream, Map<String, JarDetail> map, String currentKey) {
        JarDetail jarDetail = new JarDetail();
        // The entry is registered before reading, so a jar that fails partway keeps the classes
        // read so far. A nested jar gets its own entry keyed by its bare name, not the outer
        // jar's.
        map.put(currentKey, jarDetail);

        ZipEntry entry;

        try {
            while ((entry = zipStream.getNextEntry()) != null) {
                // Directory entries and names without a dot after their first character are
                // skipped, since lastDot is then -1 or 0.
                int lastDot = entry.getName().lastIndexOf('.');

                if (lastDot > 0) {
                    String ext = entry.getName().substring(lastDot + 1).toLowerCase();

                    switch (ext) {
                        case "jar" -> {
                            int lastSlash = entry.getName().lastIndexOf('/');
                            String nestedName = entry.getName().substring(lastSlash + 1);
                            // Wrapping the outer stream reads the nested jar in place from the
                            // current entry without extracting it. The wrapper is left open
                            // because closing it would also close the outer stream.
                            parseJar(new ZipInputStream(zipStream), map, nestedName);
                        }
                        case "class" -> {
                            // The reader consumes the stream to its end, which for a
                            // ZipInputStream is the end of the current entry.
                            ClassReader classReader = new ClassReader(zipStream);
                            classReader.accept(new ListMethodsVisitor(jarDetail), ClassReader.SKIP_CODE);
                        }
                        default -> {
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // One unreadable entry ends the scan of this jar, but the classes already recorded
            // stay in the map.
            Logger.getLogger(Scanner.class.getName()).log(Level.SEVERE, "Unable to read zip " + currentKey, ex);
        }
    }

    /**
     * ASM calls visit before visitMethod, so classDetail is always set before any method is added
     * to it.
     */
    private static class ListMethodsVisitor extends ClassVisitor {

        private final JarDetail jarDetail;
        private ClassDetail classDetail;

        public ListMethodsVisitor(JarDetail jarDetail) {
            super(Opcodes.ASM9);
            this.jarDetail = jarDetail;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // For example, com/a/B is stored as com.a.B; a class seen again under the same name
            // replaces its earlier detail.
            String className = name.replace('/', '.');

            classDetail = new ClassDetail();
            classDetail.setState("unused");
            jarDetail.getClasses().put(className, classDetail);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            Type[] types = Type.getArgumentTypes(descriptor);
            // For example, name foo with descriptor (ILjava/lang/String;)V gives
            // "foo(int,java/lang/String)". The return type is dropped, and constructors appear as
            // <init>.
            String args = "(" + Arrays.stream(types).
                    map(type -> type.getClassName().replace('.', '/')).
                    collect(Collectors.joining(","))
                    + ")";
            String methodName = name + args;
            MethodDetail methodDetail = new MethodDetail();
            methodDetail.setState("unused");
            classDetail.getMethods().put(methodName, methodDetail);
            // No delegate visitor was given, so this returns null and ASM visits nothing inside
            // the method.
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }
    }
}
