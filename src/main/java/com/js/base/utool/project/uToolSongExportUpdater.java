/*
 * Exports one song project onto a USB root: a shared lock table serialises runs per canonical
 * root, then the project is frozen, checked, and either skipped or prepared inside a temporary
 * work directory created on the root itself. Preparation writes only the settings file, exports
 * the song directly into the work directory, or exports into a separate buffer and copies
 * byte-verified files across. Before anything is published, the drive identity, song root,
 * destination tree, source files and check result are compared again with their first snapshots,
 * and any difference aborts with a retry message. Publishing moves the old export into the work
 * directory as a backup and moves the prepared export into place, moving the backup back if that
 * fails. All progress and file system side effects go through an Operations instance, so the
 * overloads differ only in which hooks they plug in.
 */
package com.js.base.utool.project;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

/**
 * Aktualizuje export jednoho uloženého projektu v existujícím kořenovém
 * adresáři USB. Exporty do stejného kořenového adresáře probíhají postupně.
 */
public final class uToolSongExportUpdater
{
    private uToolSongExportUpdater() {}

    /**
     * IF_NEEDED follows the check's action; FORCE_FULL_EXPORT turns every action except CREATE
     * into FULL_EXPORT, including NONE, so an up-to-date song is rewritten.
     */
    public enum Mode
    {
        IF_NEEDED,
        FORCE_FULL_EXPORT
    }

    /**
     * The exported paths are derived from the source info under the destination song directory,
     * not read back from disk; retainedWorkDirectory is non-null only when the work directory had
     * to be left behind.
     */
    public record UpdateResult(
            uToolSongExportCheck.Action action,
            uToolSongExporter.ExportResult exported,
            List<String> warnings,
            Path retainedWorkDirectory)
    {
        public UpdateResult
        {
            // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
            // result; a null list or null element throws NullPointerException.
            warnings = List.copyOf(warnings);
        }

        /**
         * True only when no export was needed, never after a forced export.
         */
        public boolean skipped()
        {
            return action == uToolSongExportCheck.Action.NONE;
        }
    }

    /**
     * Raised when both publishing and the rollback move failed; the cause is the publish failure,
     * the rollback failure is attached as suppressed, and the work directory holding the backup is
     * kept.
     */
    public static final class RecoveryException extends IOException
    {
        private final Path destination;
        private final Path backup;
        private final Path workDirectory;

        private RecoveryException(Path destination, Path backup, Path work, Throwable publish, Throwable rollback)
        {
            super("Export publication and rollback failed; old export retained at " + backup, publish);
            this.destination = destination;
            this.backup = backup;
            this.workDirectory = work;
            addSuppressed(rollback);
        }

        public Path destination()
        {
            return destination;
        }

        public Path backup()
        {
            return backup;
        }

        public Path workDirectory()
        {
            return workDirectory;
        }
    }

    /**
     * Striped locks: two roots whose canonical paths hash to the same slot also wait for each
     * other, which only costs parallelism.
     */
    private static final ReentrantLock[] LOCKS = new ReentrantLock[64];

    static
    {
        for(int index = 0; index < LOCKS.length; index++)
            LOCKS[index] = new ReentrantLock();
    }

    /**
     * Uses IF_NEEDED and no buffer, so the export is written straight into the work directory on
     * the USB root.
     */
    public static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot) throws Exception
    {
        return updateSong(songProject, usbRoot, Mode.IF_NEEDED);
    }

    public static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode) throws Exception
    {
        return updateSong(songProject, usbRoot, mode, new Operations());
    }

    /**
     * A null buffer would silently pick the direct export path, so it is rejected here instead.
     */
    public static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode,
            Path exportBufferDirectory) throws Exception
    {
        return updateSong(songProject,
                usbRoot,
                mode,
                Objects.requireNonNull(exportBufferDirectory),
                new Operations());
    }

    public static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode,
            Path exportBufferDirectory,
            uToolSongExporter.ComponentProgress progress) throws Exception
    {
        // Transfer progress is discarded by passing an empty listener.
        return updateSongWithProgress(
                songProject, usbRoot, mode, exportBufferDirectory, progress, (activity, operation, song) -> {
        });
    }

    /**
     * The listeners are checked up front so a null one fails before the lock or any disk work.
     */
    public static UpdateResult updateSongWithProgress(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode,
            Path exportBufferDirectory,
            uToolSongExporter.ComponentProgress progress,
            uToolSongExporter.TransferProgress transferProgress) throws Exception
    {
        Objects.requireNonNull(progress, "progress");
        Objects.requireNonNull(transferProgress, "transfer");
        return updateSong(songProject,
                usbRoot,
                mode,
                Objects.requireNonNull(exportBufferDirectory),
                new Operations() {
                    @Override
                    void component(String componentTitle, int componentProgress, int componentTotal)
                    {
                        progress.updated(componentTitle, componentProgress, componentTotal);
                    }

                    @Override
                    void transfer(String activityTitle, double operationProgress, double songProgress)
                    {
                        transferProgress.updated(activityTitle, operationProgress, songProgress);
                    }
                });
    }

    /**
     * Hook points for progress reporting and file system actions; subclasses override them to
     * observe progress or replace moves, space queries and deletion.
     */
    static class Operations
    {
        /**
         * operationProgress is passed as -1 where a step has no per-operation fraction;
         * songProgress is the share of the whole song export.
         */
        void transfer(String activityTitle, double operationProgress, double songProgress)
        {
        }

        void component(String componentTitle, int componentProgress, int componentTotal)
        {
        }

        /**
         * Called once the work directory holds the verified export, before the final consistency
         * checks.
         */
        void prepared(Path preparedWorkDirectory) throws IOException
        {
        }

        long usableSpace(Path directory) throws IOException
        {
            return Files.getFileStore(directory).getUsableSpace();
        }

        /**
         * Called after each block written during the buffered copy, before progress is reported.
         */
        void copiedBlock(Path target) throws IOException
        {
        }

        void move(Path source, Path target) throws IOException
        {
            // Files.move without options fails if the target already exists, so publishing never
            // overwrites a destination that reappeared.
            Files.move(source, target);
        }

        void cleanup(Path directory) throws IOException
        {
            // A missing directory counts as already cleaned.
            if(!Files.exists(directory, LinkOption.NOFOLLOW_LINKS))
                return;
            try(Stream<Path> files = Files.walk(directory))
            {
                // Reverse order lists children before their parents, e.g. "w/a/b" before "w/a"
                // before "w", so each directory is empty when it is deleted.
                for(Path file : files.sorted(Comparator.reverseOrder()).toList())
                    Files.deleteIfExists(file);
            }
        }
    }

    /**
     * A null buffer selects the direct export into the work directory.
     */
    static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode,
            Operations operations) throws Exception
    {
        return updateSong(songProject,
                usbRoot,
                mode,
                null,
                operations);
    }

    static UpdateResult updateSong(
            uToolSongProject songProject,
            Path usbRoot,
            Mode mode,
            Path exportBufferDirectory,
            Operations operations) throws Exception
    {
        Objects.requireNonNull(songProject, "project");
        Objects.requireNonNull(usbRoot, "usbRoot");
        Objects.requireNonNull(mode, "mode");
        // Checked before resolving the root, so an interrupted caller does no file system work.
        interrupted();

        // The path as chosen is kept so later checks can resolve it again and notice that it now
        // points at a different drive.
        Path selectedUsbRoot = usbRoot;
        // Resolves links and fails if the root does not exist; the lock and all later checks use
        // this canonical form.
        Path canonicalRoot = usbRoot.toRealPath();
        // floorMod keeps the slot in 0..63 even for a negative hash, e.g. -5 gives 59.
        ReentrantLock songLock = LOCKS[Math.floorMod(canonicalRoot.hashCode(), LOCKS.length)];
        try
        {
            songLock.lockInterruptibly();
        }
        catch (InterruptedException exception)
        {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Export interrupted while waiting for another export");
        }
        try
        {
            return updateLocked(songProject, selectedUsbRoot, canonicalRoot, mode, exportBufferDirectory, operations);
        }
        finally
        {
            songLock.unlock();
        }
    }

    private static UpdateResult updateLocked(
            uToolSongProject songProject,
            Path selectedUsbRoot,
            Path usbRoot,
            Mode mode,
            Path exportBufferDirectory,
            Operations operations) throws Exception
    {
        // Checked again because waiting for the lock may have taken long.
        interrupted();
        // Every later step uses the frozen project, never the caller's instance.
        uToolSongProject frozenProject = songProject.copyForExport();
        // Sizes, times and identities of the audio and MIDI inputs, compared again before
        // publishing to detect edits.
        Map<Path, Stamp> inputBefore = sourceStamps(frozenProject);
        Identity usbIdentity = identity(usbRoot);
        uToolSongExportCheck.Result checkBefore = uToolSongExportCheck.check(frozenProject, usbRoot);
        requireExportable(checkBefore);
        uToolSongExportCheck.Action action = checkBefore.action();
        if(mode == Mode.FORCE_FULL_EXPORT && action != uToolSongExportCheck.Action.CREATE)
            action = uToolSongExportCheck.Action.FULL_EXPORT;

        uToolSongExporter.SourceInfo sourceInfo = checkBefore.source();
        Path songDirectory = checkBefore.songDirectory();
        // Nothing is written; the result describes the existing export.
        if(action == uToolSongExportCheck.Action.NONE)
            return new UpdateResult(action, exported(songDirectory, sourceInfo), List.of(), null);

        // The song root may not exist yet; a null identity records that, and it is created only at
        // publish time.
        Path rootDirectory = songDirectory.getParent();
        Identity rootIdentity = Files.exists(rootDirectory, LinkOption.NOFOLLOW_LINKS)
                ? identity(rootDirectory) : null;
        // Empty when the song directory does not exist yet.
        Map<Path, Stamp> oldTree = treeStamps(songDirectory);
        // Moving the old export away would also move these sources, so such a layout is refused.
        for(Path source : inputBefore.keySet())
            if(source.toRealPath().startsWith(songDirectory))
                throw new IOException("Export source is inside its USB destination: " + source);
        Path projectFile = Path.of(frozenProject.getFileName());
        if(Files.exists(projectFile) && projectFile.toRealPath().startsWith(songDirectory))
            throw new IOException("Project file is inside its USB destination: " + projectFile);
        // Sources must not have changed between the first stamp and the check that described them.
        if(!inputBefore.equals(sourceStamps(frozenProject)))
            throw new IOException("Sources changed during export check; retry");
        // The work directory sits on the USB root, so the prepared export and the backup live on
        // the same drive as the destination.
        Path work = Files.createTempDirectory(usbRoot, ".utool-update-");
        // Recorded so the failure cleanup deletes the directory only if it is still the one
        // created here.
        Identity workIdentity = identity(work);
        boolean keepWork = false;
        Throwable failure = null;
        UpdateResult result;
        try
        {
            Path prepared;
            Path published;
            // Only the settings file is rewritten, so only that file is swapped in the song
            // directory.
            if(action == uToolSongExportCheck.Action.UPDATE_SETTINGS)
            {
                prepared = work.resolve(sourceInfo.settingsName());
                operations.transfer("Writing song settings", -1, 0.15);
                frozenProject.saveAsSet(prepared.toString(), sourceInfo.setData());
                operations.component("Song settings written", 1, 1);
                published = songDirectory.resolve(prepared.getFileName());
            }
            else
            {
                // Without a buffer the exporter writes straight into the work directory; with one,
                // it exports elsewhere first and copies in.
                if(exportBufferDirectory == null)
                    prepared = uToolSongExporter.exportSong(
                            frozenProject,
                            work,
                            "",
                            operations::component,
                            operations::transfer).songDirectory();
                else
                    prepared = prepareBuffered(frozenProject,
                            sourceInfo,
                            exportBufferDirectory,
                            work,
                            songDirectory,
                            selectedUsbRoot,
                            usbRoot,
                            usbIdentity,
                            operations);
                published = songDirectory;
                operations.transfer("Verifying prepared song", -1, 0.93);
                // Checking the work directory as if it were a USB root confirms that the prepared
                // layout already matches the project.
                uToolSongExportCheck.Result verified = uToolSongExportCheck.check(frozenProject, work);
                if(verified.action() != uToolSongExportCheck.Action.NONE)
                {
                    // The one tolerated mismatch: when the source has no positive project
                    // timestamp and every reported difference is PROJECT_TIMESTAMP_CHANGED under
                    // UPDATE_SETTINGS, the prepared export is accepted.
                    boolean expectedTimestampRefresh = sourceInfo.projectTimestamp() <= 0L
                            && verified.action() == uToolSongExportCheck.Action.UPDATE_SETTINGS
                            && verified.details().stream().allMatch(
                                    detail -> detail.reason() == uToolSongExportCheck.Reason.PROJECT_TIMESTAMP_CHANGED);
                    if(!expectedTimestampRefresh)
                        throw new IOException("Prepared export could not be verified: "
                                + verified.details());
                }
            }

            operations.transfer("Checking prepared song", -1, 0.94);
            operations.prepared(work);

            interrupted();
            // From here every snapshot taken before preparation is compared again, so any
            // concurrent change aborts before the destination is touched.
            requireSameDrive(selectedUsbRoot, usbRoot, usbIdentity);
            if(rootIdentity == null)
            {
                if(Files.exists(rootDirectory, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("USB song root appeared during export; retry");
            }
            else if(!rootIdentity.equals(identity(rootDirectory)))
                throw new IOException("USB song root changed during export; retry");

            // The whole check result must equal the first one, not merely stay exportable.
            uToolSongExportCheck.Result beforePublish = uToolSongExportCheck.check(frozenProject, usbRoot);
            requireExportable(beforePublish);
            if(!beforePublish.equals(checkBefore))
                throw new IOException("Export proposal changed during preparation; retry");
            if(!oldTree.equals(treeStamps(songDirectory)))
                throw new IOException("USB song changed during export; retry");
            // Both the file stamps and the exporter's own source inspection must still match.
            if(!inputBefore.equals(sourceStamps(frozenProject))
                    || !sourceInfo.equals(uToolSongExporter.inspectSources(frozenProject)))
                throw new IOException("Sources changed during export; retry");

            interrupted();
            operations.transfer("Publishing song on target", -1, 0.98);
            // Fails if the directory appeared since the last check, which aborts the publish
            // before anything moves.
            if(rootIdentity == null)
                Files.createDirectory(rootDirectory);
            Path backup = work.resolve("previous");
            // CREATE has no previous export to move away.
            boolean moveOldAway = action != uToolSongExportCheck.Action.CREATE;
            if(moveOldAway)
                operations.move(published, backup);
            try
            {
                // For UPDATE_SETTINGS published is the settings file, otherwise the whole song
                // directory.
                operations.move(prepared, published);
            }
            catch(Exception | Error publish)
            {
                if(moveOldAway)
                {
                    try
                    {
                        // Puts the old export back; if this move fails too, the backup survives
                        // only inside the work directory.
                        operations.move(backup, published);
                    }
                    catch(Exception | Error rollback)
                    {
                        // Set before throwing so the finally block does not delete the backup.
                        keepWork = true;
                        throw new RecoveryException(published, backup, work, publish, rollback);
                    }
                }
                throw publish;
            }

            // The export is already committed here, so a cleanup failure becomes a warning rather
            // than an error.
            List<String> warnings = new ArrayList<>();
            try
            {
                operations.cleanup(work);
            }
            catch (IOException | RuntimeException cleanup)
            {
                keepWork = true;
                warnings.add("Export committed; temporary/previous files could not be removed: "
                        + work + " (" + cleanup + ')');
            }
            result = new UpdateResult(
                    action,
                    exported(songDirectory, sourceInfo),
                    warnings,
                    keepWork ? work : null);
        }
        catch(Exception | Error exception)
        {
            // Recorded so the finally block knows to clean up and where to attach cleanup errors.
            failure = exception;
            throw exception;
        }
        finally
        {
            try
            {
                // Remove the work directory after a failure, but only if it is still ours.
                if(failure != null && !keepWork && Files.exists(work, LinkOption.NOFOLLOW_LINKS)
                        && usbIdentity.equals(identity(usbRoot))
                        && workIdentity.equals(identity(work)))
                    operations.cleanup(work);
            }
            catch(IOException | RuntimeException cleanup)
            {
                // Only reached when failure is set, because the condition short-circuits on it;
                // the cleanup error is attached so the original failure still propagates.
                failure.addSuppressed(cleanup);
            }
        }
        return result;
    }

    private static Path prepareBuffered(
            uToolSongProject project,
            uToolSongExporter.SourceInfo source,
            Path requestedBuffer,
            Path sessionWork,
            Path songDirectory,
            Path selectedUsbRoot,
            Path usbRoot,
            Identity usbIdentity,
            Operations operations) throws Exception
    {
        // Checked on the normalised path before creating anything, so no directory is created
        // inside the destination.
        if(requestedBuffer.toAbsolutePath().normalize().startsWith(songDirectory))
            throw new IOException("Choose an export buffer outside the song destination.");
        Files.createDirectories(requestedBuffer);
        // Checked again after links are resolved, since a link could still lead into the
        // destination.
        Path bufferRoot = requestedBuffer.toRealPath();
        if(bufferRoot.startsWith(songDirectory))
            throw new IOException("Choose an export buffer outside the song destination.");
        // Wave data plus settings bytes plus MIDI size, e.g. 300,000,000 + 2,000 + 50,000 =
        // 300,052,000; addExact throws ArithmeticException instead of wrapping.
        long required = Math.addExact(source.waveBytes(), project.getSetBytes(source.setData()).length);
        if(project.getMidiFile() != null)
            required = Math.addExact(required, Files.size(project.getMidiFile().getFile().toPath()));
        if(operations.usableSpace(bufferRoot) < required)
            throw new IOException("Not enough free space in the export buffer.");

        // A private subdirectory of the buffer, removed in the finally block on success and
        // failure alike.
        Path buffered = Files.createTempDirectory(bufferRoot, ".utool-buffer-");
        Identity bufferIdentity = identity(buffered);
        Throwable failure = null;
        try
        {
            Path exported = uToolSongExporter.exportSong(
                    project,
                    buffered,
                    "",
                    operations::component,
                    operations::transfer).songDirectory();
            requireSameDrive(selectedUsbRoot, usbRoot, usbIdentity);
            // The same byte count must also fit on the USB drive before copying begins.
            if(operations.usableSpace(usbRoot) < required)
                throw new IOException("Not enough free space on the export target.");
            // Mirrors the exporter's own layout under the work directory, which is what the
            // verification check later reads.
            Path target = Files.createDirectories(uToolSongExporter.getMultitrackDirectory(
                    sessionWork, source.device()).resolve(source.songName()));
            byte[] buffer = new byte[128 * 1024];
            long copied = 0;
            // Only the direct entries of the exported song directory are copied.
            try(Stream<Path> exportedFiles = Files.list(exported))
            {
                for(Path exportedFile : exportedFiles.toList())
                {
                    interrupted();
                    requireSameDrive(selectedUsbRoot, usbRoot, usbIdentity);
                    Path targetFile = target.resolve(exportedFile.getFileName());
                    long size = Files.size(exportedFile);
                    long fileCopied = 0;
                    String activity = "Copying to target · " + exportedFile.getFileName();
                    // Copying fills the song progress band from 0.65 to 0.92, e.g. 150 of 300 MB
                    // copied gives 0.65 + 0.27 * 0.5 = 0.785.
                    operations.transfer(activity, 0, 0.65 + 0.27 * copied / required);
                    // CREATE_NEW fails if the target file already exists instead of overwriting
                    // it.
                    try(var input = Files.newInputStream(exportedFile);
                            var output = Files.newOutputStream(targetFile,
                                    java.nio.file.StandardOpenOption.CREATE_NEW,
                                    java.nio.file.StandardOpenOption.WRITE))
                    {
                        int count;
                        while((count = input.read(buffer)) != -1)
                        {
                            interrupted();
                            output.write(buffer, 0, count);
                            operations.copiedBlock(targetFile);
                            fileCopied += count;
                            copied += count;
                            // An empty file never enters the loop, so size is never zero here;
                            // Math.min caps the song share at 0.92.
                            operations.transfer(activity, (double) fileCopied / size,
                                    0.65 + 0.27 * Math.min(1, (double) copied / required));
                            // The drive is checked after each block so a swapped drive stops the
                            // copy within one 128 KiB block.
                            requireSameDrive(selectedUsbRoot, usbRoot, usbIdentity);
                        }
                    }
                    interrupted();
                    requireSameDrive(selectedUsbRoot, usbRoot, usbIdentity);
                    operations.transfer("Verifying target copy · " + exportedFile.getFileName(), -1,
                            0.65 + 0.27 * Math.min(1, (double) copied / required));
                    // A full byte comparison of source and copy; -1 means no difference was found.
                    if(Files.mismatch(exportedFile, targetFile) != -1)
                        throw new IOException("USB copy differs from the export buffer.");
                }
            }
            // The buffer copy is removed in the finally block; the returned directory lies inside
            // the session work directory.
            return target;
        }
        catch(Exception | Error exception)
        {
            failure = exception;
            throw exception;
        }
        finally
        {
            try
            {
                if(Files.exists(buffered, LinkOption.NOFOLLOW_LINKS)
                        && bufferIdentity.equals(identity(buffered)))
                    operations.cleanup(buffered);
            }
            catch(IOException | RuntimeException cleanup)
            {
                // On success a cleanup error is thrown and replaces the return value; after a
                // failure it is only attached as suppressed.
                if(failure == null)
                    throw cleanup;
                failure.addSuppressed(cleanup);
            }
        }
    }

    private static void requireSameDrive(Path selectedUsbRoot, Path usbRoot, Identity usbIdentity)
            throws IOException
    {
        // Resolving the selected path again catches a remount or redirected link, and the identity
        // catches a different volume at the same path.
        if(!selectedUsbRoot.toRealPath().equals(usbRoot) || !usbIdentity.equals(identity(usbRoot)))
            throw new IOException("Selected USB drive changed during export; retry");
    }

    /**
     * Builds the result purely from source info; nothing is read from disk.
     */
    private static uToolSongExporter.ExportResult exported(
            Path songDirectory,
            uToolSongExporter.SourceInfo source)
    {
        return new uToolSongExporter.ExportResult(
                songDirectory,
                songDirectory.resolve(source.settingsName()),
                source.waveNames().stream().map(songDirectory::resolve).toList(),
                source.midiFileName() == null ? null : songDirectory.resolve(source.midiFileName()),
                source.totalSampleCount(),
                source.channelCount());
    }

    private static void requireExportable(uToolSongExportCheck.Result check) throws IOException
    {
        // NOT_CHECKED is refused just like CANNOT_EXPORT, so only a completed, positive check lets
        // an export proceed.
        if(check.status() == uToolSongExportCheck.Status.CANNOT_EXPORT
                || check.status() == uToolSongExportCheck.Status.NOT_CHECKED)
            throw new IOException("Cannot export " + check.songName() + ": " + check.details());
    }

    /**
     * File key plus creation time; where the file system reports no file key, only the creation
     * time tells two directories apart.
     */
    private record Identity(Object fileKey, java.nio.file.attribute.FileTime created) {}
    private record Stamp(Identity identity, boolean directory, long size, java.nio.file.attribute.FileTime modified) {}

    /**
     * Rejects anything that is not a real directory; NOFOLLOW_LINKS makes a symbolic link show up
     * as a link instead of its target.
     */
    private static Identity identity(Path path) throws IOException
    {
        BasicFileAttributes attributes = Files.readAttributes(path,
                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if(!attributes.isDirectory() || attributes.isSymbolicLink())
            throw new IOException("Unsafe USB directory: " + path);
        return new Identity(attributes.fileKey(), attributes.creationTime());
    }

    /**
     * Sources are read following links, so a linked source is stamped as its target; destination
     * trees are read without following, so any link inside them fails.
     */
    private static Stamp stamp(Path path, boolean followLinks) throws IOException
    {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                followLinks ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS });
        if((!attributes.isDirectory() && !attributes.isRegularFile()) || attributes.isSymbolicLink())
            throw new IOException("Unsupported or symbolic export path: " + path);
        return new Stamp(new Identity(attributes.fileKey(), attributes.creationTime()), attributes.isDirectory(),
                attributes.size(), attributes.lastModifiedTime());
    }

    /**
     * Keyed by absolute normalised path in track order; two tracks sharing one file produce a
     * single entry.
     */
    private static Map<Path, Stamp> sourceStamps(uToolSongProject project) throws IOException
    {
        Map<Path, Stamp> stamps = new LinkedHashMap<>();
        for(uToolSongProject.uToolProjectTrack track : project.getTracks())
        {
            Path path = track.audioFile.file.toPath().toAbsolutePath().normalize();
            stamps.put(path, stamp(path, true));
        }
        if(project.getMidiFile() != null)
        {
            Path path = project.getMidiFile().getFile().toPath().toAbsolutePath().normalize();
            stamps.put(path, stamp(path, true));
        }
        return stamps;
    }

    /**
     * Keys are relative to the root, the root itself appearing as the empty path; a missing root
     * yields an empty map, matching a destination that does not exist yet.
     */
    private static Map<Path, Stamp> treeStamps(Path root) throws IOException
    {
        Map<Path, Stamp> stamps = new LinkedHashMap<>();
        try
        {
            stamp(root, false);
        }
        catch(java.nio.file.NoSuchFileException ignored)
        {
            return stamps;
        }
        try(Stream<Path> paths = Files.walk(root))
        {
            for(Path path : paths.toList())
            {
                interrupted();
                stamps.put(root.relativize(path), stamp(path, false));
            }
        }
        return stamps;
    }

    /**
     * Uses isInterrupted, which leaves the flag set for callers.
     */
    private static void interrupted() throws InterruptedIOException
    {
        if(Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Export update interrupted");
    }
}
