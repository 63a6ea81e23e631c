/*
 * Tests RepararMultipart, which moves a library jar to the path its profile expects. The tests
 * call its apply, main, copyChecked and digest methods, then check the resulting files and the
 * exact IOException messages. The end-to-end test compiles a copy of the source in which GOOD is
 * replaced by the digest of a test jar, then runs that copy twice in a child JVM: once to repair,
 * once to confirm nothing is left. The other tests build small profile folders with profile() and
 * check that each is refused, in two cases also checking that the files found are kept.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class RepararMultipartTest {

    /**
     * JUnit gives each test a new temporary directory, and every profile and output file is
     * created under it.
     */
    @TempDir
    Path temp;

    // A folder holding just the files that verifyProfile names.
    static Path profile(Path root) throws IOException {
        Files.createDirectories(root.resolve("mods"));
        // The jars are empty, since the profile check only looks for their names.
        Files.write(root.resolve("mods/Mekanism-1.7.10-9.1.1.1031.jar"), new byte[0]);
        Files.write(root.resolve("mods/InfinityCraft-Network-Integration-0.3.0-rc1.jar"), new byte[0]);
        return root;
    }

    /**
     * The action must throw an IOException whose message is exactly this text; any other exception
     * type or message fails the test.
     */
    static void refused(String message, Executable action) {
        assertEquals(message, assertThrows(IOException.class, action).getMessage());
    }

    static void refused(String message, Path selected) {
        refused(message, () -> RepararMultipart.apply(selected));
    }

    /**
     * Starts the java binary from the running java.home, with stdout set to UTF-8 so the accented
     * messages compare exactly, and merges stderr into the same file.
     */
    String run(Path classes, Path profile) throws Exception {
        Path output = temp.resolve("saida.txt");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-cp", classes.toString(),
                "RepararMultipart", profile.toString()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        int exit = process.waitFor();
        String text = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
        // A nonzero exit fails the test and shows the captured output; the trailing newline is
        // trimmed before returning.
        assertEquals(0, exit, text);
        return text.trim();
    }

    @Test
    void repairsFromTheCommandLine() throws Exception {
        // Only the real library has the digest GOOD, so a copy of the class expecting this jar runs instead.
        byte[] library = "biblioteca de teste".getBytes(StandardCharsets.US_ASCII);
        Path jar = Files.write(temp.resolve("library.jar"), library);
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/RepararMultipart.java")), StandardCharsets.UTF_8);
        Path copy = Files.createDirectories(temp.resolve("copy"));
        // Plain text replacement of GOOD, so the compiled copy accepts this jar; a compiler result
        // of 0 means it compiled.
        Files.write(copy.resolve("RepararMultipart.java"),
                source.replace(RepararMultipart.GOOD, RepararMultipart.digest(jar)).getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-encoding", "UTF-8",
                "-d", copy.toString(), copy.resolve("RepararMultipart.java").toString()));

        Path profile = profile(temp.resolve("perfil"));
        // The library sits under the PREFIXED name and STUB sits at BROKEN, which is the state the
        // repair should undo.
        Files.write(profile.resolve(RepararMultipart.PREFIXED), library);
        Files.createDirectories(profile.resolve("mods/1.7.10"));
        Files.write(profile.resolve(RepararMultipart.BROKEN), RepararMultipart.STUB);

        // After the first run, the library is at CANON, both old files are backed up under STATE,
        // and the two old paths are gone.
        assertEquals("Reparo concluído. A cópia anterior está em " + RepararMultipart.STATE + ".", run(copy, profile));
        assertArrayEquals(library, Files.readAllBytes(profile.resolve(RepararMultipart.CANON)));
        assertArrayEquals(library, Files.readAllBytes(profile.resolve(RepararMultipart.STATE + "/345-original.jar.copia")));
        assertArrayEquals(RepararMultipart.STUB, Files.readAllBytes(profile.resolve(RepararMultipart.STATE + "/331-original.copia")));
        assertFalse(Files.exists(profile.resolve(RepararMultipart.PREFIXED)));
        assertFalse(Files.exists(profile.resolve(RepararMultipart.BROKEN)));
        // A second run on the repaired profile finds nothing to do and still exits with 0.
        assertEquals("A biblioteca já está na posição correta.", run(copy, profile));
    }

    @Test
    void windowStartRefusesWithoutADisplayOrWithTwoArguments() {
        // Both zero and two arguments make main throw the same request for the profile folder.
        for (String[] args : new String[][] {{}, {"a", "b"}}) {
            refused("Escolha a pasta do perfil AEDF3.", () -> RepararMultipart.main(args));
        }
    }

    @Test
    void refusesProfilesItMustNotTouch() throws Exception {
        // A folder without mods is refused first; a mods folder without the two named jars gets a
        // different message.
        refused("Escolha a pasta do AEDF3 que contém a pasta mods.", temp);
        Path mods = Files.createDirectories(temp.resolve("sem-jars/mods"));
        refused("Esta pasta não corresponde ao AEDF3 da InfinityCraft.", mods.getParent());

        Path locked = profile(temp.resolve("aberto"));
        Files.write(locked.resolve(".infinity-instance.lock"), new byte[0]);
        // A lock file at the profile root blocks the repair even when the jars are present.
        refused("Feche o jogo e aguarde o launcher encerrar a instância.", locked);

        Path empty = profile(temp.resolve("vazio"));
        refused("A biblioteca original não foi encontrada.", empty);
        // A missing library is refused before STATE is created.
        assertFalse(Files.exists(empty.resolve(RepararMultipart.STATE)));

        Path modified = profile(temp.resolve("modificado"));
        byte[] other = {1, 2, 3};
        Files.write(modified.resolve(RepararMultipart.PREFIXED), other);
        // PREFIXED with other content is refused and kept byte for byte.
        refused("O arquivo com nome antigo foi modificado. Ele foi preservado.", modified);
        assertArrayEquals(other, Files.readAllBytes(modified.resolve(RepararMultipart.PREFIXED)));

        Path linked = profile(temp.resolve("link"));
        // A symbolic link at mods/1.7.10 pointing outside the profile is refused.
        Files.createSymbolicLink(linked.resolve("mods/1.7.10"), Files.createDirectories(temp.resolve("fora")));
        refused("O perfil usa um link no caminho da correção.", linked);
    }

    @Test
    void copyCheckedCopiesOnceAndNeverOverwrites() throws Exception {
        Path source = Files.write(temp.resolve("origem"), new byte[] {1});
        Path fresh = temp.resolve("novo");
        // The destination is absent, so the source is copied.
        RepararMultipart.copyChecked(source, fresh, RepararMultipart.digest(source));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(fresh));

        Path done = Files.write(temp.resolve("feito"), new byte[] {2});
        // The destination already matches the expected digest, so it is left as is, even though it
        // differs from the source.
        RepararMultipart.copyChecked(source, done, RepararMultipart.digest(done));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(done));

        // A destination whose digest differs from the expected one is refused and kept unchanged.
        refused("Há um arquivo diferente no destino. A cópia existente foi preservada.",
                () -> RepararMultipart.copyChecked(source, done, RepararMultipart.digest(source)));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(done));
    }

    @Test
    void digestMarksAbsentAndNonRegularPaths() throws Exception {
        // A missing path gives an empty string, a directory gives "desconhecido", and a regular
        // file gives a lowercase hex digest of its bytes.
        assertEquals("", RepararMultipart.digest(temp.resolve("ausente")));
        assertEquals("desconhecido", RepararMultipart.digest(temp));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                RepararMultipart.digest(Files.write(temp.resolve("abc"), "abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
