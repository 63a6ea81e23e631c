/*
 * Moves a known library jar from an old prefixed name into its versioned folder inside a chosen
 * profile, and removes a small placeholder file left at an older version's path. It runs with a
 * path argument on the command line, or through a folder chooser. apply verifies the profile,
 * hashes the three paths with digest and refuses to touch any file whose content is unexpected.
 * Then, while holding a file lock in a recovery folder, it backs up each file it will delete
 * through copyChecked before deleting it. Every path inside the profile is built by checked, so no
 * step follows a symbolic link.
 */
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class RepararMultipart {

    static final String PREFIXED = "mods/Lib-Forgemultipart-1.7.10-1.2.0.345-universal.jar";
    static final String CANON = "mods/1.7.10/ForgeMultipart-1.7.10-1.2.0.345-universal.jar";
    static final String BROKEN = "mods/1.7.10/ForgeMultipart-1.7.10-1.1.2.331-universal.jar";
    /**
     * SHA-256 of the expected jar as lowercase hex, the same format that digest returns.
     */
    static final String GOOD = "6ff759efc10f9ea0deabb4aed7c1f61408d9bb9bce278949544c0a613f7ae4c8";
    static final byte[] STUB = "Moved Permanently".getBytes(StandardCharsets.US_ASCII);
    /**
     * Recovery folder, relative to the profile, that holds the backups and the lock file.
     */
    static final String STATE = ".infinitycraft-recuperacao/multipart-345";
    static final LinkOption[] NO_LINKS = {LinkOption.NOFOLLOW_LINKS};

    // Resolves the relative path step by step and rejects any symbolic link along the way.
    static Path checked(Path root, String relative) throws IOException {
        Path current = root;
        for (Path part : Paths.get(relative)) {
            current = current.resolve(part);
            // A part is rejected if it is a link itself, or if it exists and its real path differs
            // from its normalized absolute path, which also catches a link in an earlier part.
            // Parts that do not exist yet are checked only with isSymbolicLink, so the returned
            // path may not exist.
            if (Files.isSymbolicLink(current) || Files.exists(current, NO_LINKS)
                    && !current.toRealPath().equals(current.toAbsolutePath().normalize())) {
                throw new IOException("O perfil usa um link no caminho da correção.");
            }
        }
        return current;
    }

    /**
     * Returns an empty string for an absent path, and the marker desconhecido for a directory, any
     * other non-regular entry or anything over 1,000,000 bytes. Otherwise it returns the SHA-256
     * as 64 lowercase hex digits, so callers compare the result with GOOD or test isEmpty.
     */
    static String digest(Path path) throws Exception {

        if (!Files.exists(path, NO_LINKS)) {
            return "";
        }
        if (!Files.isRegularFile(path, NO_LINKS) || Files.size(path) > 1_000_000L) {
            return "desconhecido";
        }
        byte[] value = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path));
        StringBuilder text = new StringBuilder();
        for (byte item : value) {
            // Masking keeps the value unsigned: byte -1 becomes 255 and prints as ff.
            text.append(String.format("%02x", item & 0xff));
        }
        return text.toString();
    }

    static void require(boolean condition, String message) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }

    static void verifyProfile(Path profile) throws Exception {
        require(Files.isDirectory(checked(profile, "mods"), NO_LINKS),
                "Escolha a pasta do AEDF3 que contém a pasta mods.");
        require(Files.isRegularFile(checked(profile, "mods/Mekanism-1.7.10-9.1.1.1031.jar"), NO_LINKS)
                        && Files.isRegularFile(checked(profile, "mods/InfinityCraft-Network-Integration-0.3.0-rc1.jar"), NO_LINKS),
                "Esta pasta não corresponde ao AEDF3 da InfinityCraft.");

        // A lock marker in the profile means the instance is still in use, so the repair stops
        // instead of moving files while the game runs.
        require(!Files.exists(checked(profile, ".infinity-instance.lock"), NO_LINKS),
                "Feche o jogo e aguarde o launcher encerrar a instância.");
    }

    static void copyChecked(Path source, Path destination, String expected) throws Exception {
        // An existing destination is accepted only when it already has the expected hash, so a
        // rerun after an interrupted repair reuses its earlier backups.
        if (Files.exists(destination, NO_LINKS)) {
            require(expected.equals(digest(destination)), "Há um arquivo diferente no destino. A cópia existente foi preservada.");
            return;
        }
        // The temporary file sits in the destination's folder, so the link or the move stays on
        // one file system.
        Path temporary = Files.createTempFile(destination.getParent(), ".multipart-", ".part");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            require(expected.equals(digest(temporary)), "A leitura mudou durante a cópia.");
            try {
                // createLink fails if the destination already exists, so a file that appeared
                // meanwhile is not overwritten. On success the finally block removes only the
                // temporary name and leaves the destination.
                Files.createLink(destination, temporary);
            } catch (UnsupportedOperationException | FileSystemException first) {

                // When links are unsupported, move puts the temporary file in place, and the later
                // deleteIfExists then finds nothing to delete.
                if (!Files.exists(destination, NO_LINKS)) {
                    Files.move(temporary, destination);
                }
            }
            require(expected.equals(digest(destination)), "A cópia não coincide com o arquivo original.");
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    static String apply(Path selected) throws Exception {
        // Resolving the real path first makes the chosen folder a valid root for checked, even
        // when it was reached through a link.
        Path profile = selected.toRealPath();
        verifyProfile(profile);
        Path prefixed = checked(profile, PREFIXED);
        Path canonical = checked(profile, CANON);
        Path broken = checked(profile, BROKEN);
        String prefixedDigest = digest(prefixed);
        String canonicalDigest = digest(canonical);
        String brokenDigest = digest(broken);
        require(prefixedDigest.isEmpty() || prefixedDigest.equals(GOOD),
                "O arquivo com nome antigo foi modificado. Ele foi preservado.");
        require(canonicalDigest.isEmpty() || canonicalDigest.equals(GOOD),
                "A versão de destino foi modificada. Ela foi preservada.");
        require(prefixedDigest.equals(GOOD) || canonicalDigest.equals(GOOD),
                "A biblioteca original não foi encontrada.");
        // The placeholder is recognised only by its exact bytes, so its digest is never compared
        // with a constant.
        boolean stub = !brokenDigest.isEmpty()
                && Files.isRegularFile(broken, NO_LINKS)
                && Files.size(broken) == STUB.length
                && Arrays.equals(Files.readAllBytes(broken), STUB);
        require(brokenDigest.isEmpty() || stub, "Há um arquivo diferente na posição da versão 331. Ele foi preservado.");
        // Nothing is left to do when the jar exists only at its versioned path and no placeholder
        // remains.
        if (prefixedDigest.isEmpty() && canonicalDigest.equals(GOOD) && !stub) {
            return "A biblioteca já está na posição correta.";
        }
        Files.createDirectories(checked(profile, STATE));
        Path recordedPrefixed = checked(profile, STATE + "/345-original.jar.copia");
        Path recordedStub = checked(profile, STATE + "/331-original.copia");
        // tryLock returns null when another process holds the lock, so two repairs cannot run the
        // steps below at the same time. The lock is released when the try block closes.
        try (FileChannel channel = FileChannel.open(checked(profile, STATE + "/reparo.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            require(lock != null, "Outro reparo já está em andamento.");
            if (!prefixedDigest.isEmpty()) {
                copyChecked(prefixed, recordedPrefixed, GOOD);
            }
            if (stub) {
                copyChecked(broken, recordedStub, brokenDigest);
            }
            Files.createDirectories(canonical.getParent());
            if (canonicalDigest.isEmpty()) {
                copyChecked(prefixed, canonical, GOOD);
            }
            if (!prefixedDigest.isEmpty()) {
                // Each file is hashed again just before deletion, so nothing is removed unless
                // both the new location and the backup hold the same verified content.
                require(GOOD.equals(digest(prefixed)) && GOOD.equals(digest(canonical))
                        && GOOD.equals(digest(recordedPrefixed)), "O arquivo original mudou durante o reparo.");
                Files.delete(prefixed);
            }
            if (stub) {
                require(brokenDigest.equals(digest(broken)) && brokenDigest.equals(digest(recordedStub)),
                        "O resíduo mudou durante o reparo.");
                Files.delete(broken);
            }
        }
        return "Reparo concluído. A cópia anterior está em " + STATE + ".";
    }

    public static void main(String[] args) throws Exception {
        // A single argument runs without a window and prints the result, and any exception
        // propagates to the console.
        if (args.length == 1) {
            System.out.println(apply(Paths.get(args[0])));
            return;
        }
        require(args.length == 0 && !GraphicsEnvironment.isHeadless(),
                "Escolha a pasta do perfil AEDF3.");
        // The dialog runs on the Swing event thread, and a failure from apply is shown as its
        // message instead of a stack trace.
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Escolher o perfil AEDF3");
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showDialog(null, "Reparar perfil") != JFileChooser.APPROVE_OPTION) {
                return;
            }
            try {
                JOptionPane.showMessageDialog(null, apply(chooser.getSelectedFile().toPath()),
                        "InfinityCraft · AEDF3", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(null, exception.getMessage(),
                        "InfinityCraft · AEDF3", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
