/*
 * Keeps media objects on disk under their SHA-256 digest and tracks which set of them (a
 * generation) is active, so that a crash at any step leaves a usable state. Writers stage media
 * into partials, either in one pass or resumably across calls, verify size and digests, and rename
 * the result into objects. commitGeneration then writes a generation metadata file, and
 * activateGeneration journals the previous pointer before swapping the active pointer;
 * confirmActivation or rollbackActivation later ends that pending state. All metadata is key=value
 * text with hex-encoded strings, written to a .next file, synced and renamed into place. The
 * constructor must run first because it cleans up leftovers and repairs or resets the active
 * state.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Durable, crash-safe media store: content-addressed objects, resumable partials,
 * generation metadata files and a journalled active-generation pointer.
 */
public final class DurableMediaStore {
    /**
     * Anchored to the whole string and lowercase only; normalizeDigest trims and lower-cases input
     * before matching, so " AB12…" can pass but a 63-character value never does.
     */
    public static final Pattern sha256Pattern = Pattern.compile("^[0-9a-f]{64}$");
    public static final Pattern md5Pattern = Pattern.compile("^[0-9a-f]{32}$");
    /**
     * Names of generation metadata files: the SHA-256 hex of a generation id plus .generation.
     * parseActiveGeneration only opens files whose name matches this.
     */
    public static final Pattern generationPattern = Pattern.compile("^[0-9a-f]{64}\\.generation$");
    /**
     * Names of content-addressed objects. reserveStorage only considers files matching this for
     * eviction, and it takes the first 64 characters of the name as the digest.
     */
    public static final Pattern mediaPattern = Pattern.compile("^[0-9a-f]{64}\\.media$");
    /**
     * Names of resume metadata files in the partials directory; the value is assigned in the
     * static block below.
     */
    public static final Pattern resumeMetaPattern;
    /** Maximum number of entries in a generation's asset list. */
    private static final int MAX_GENERATION_ASSETS = 10_000;
    /** Maximum size of a single metadata file (active pointer, journal, per-asset). */
    private static final int MAX_METADATA_SIZE = 1 << 20;
    /** Maximum size of a single media object (512 GiB). */
    private static final long MAX_OBJECT_SIZE = 512L * 1024L * 1024L * 1024L;
    /** Maximum byte length for a single decoded text field. */
    private static final int MAX_TEXT_FIELD_BYTES = 2_048;
    /** Maximum byte length for a content-type field. */
    private static final int MAX_CONTENT_TYPE_BYTES = 256;
    /** Safety margin reserved above the object size for metadata, temp files, etc. */
    private static final long STORAGE_SAFETY_MARGIN = 64L * 1024L * 1024L;
    /** Maximum JS-safe integer (2^53 - 1). */
    private static final long JS_SAFE_INTEGER_MAX = 9_007_199_254_740_991L;

    static {
        Pattern.compile("^[0-9a-f]{64}\\.resume\\.part$");
        // The constructor uses this to find resume journals whose partial may be kept across
        // restarts.
        resumeMetaPattern = Pattern.compile("^[0-9a-f]{64}\\.resume\\.meta$");
    }

    /** Generation restored by a pending rollback, as cached from the activation journal. */
    public PlayerConfigStore cachedGeneration;
    /**
     * SHA-256 hex of the journal bytes from which cachedGeneration and cachedGenerationIndex were
     * built; findRollbackAsset compares it to decide whether to parse the journal again.
     */
    public String cachedJournalDigest;
    /**
     * Maps a delivery key to its GenerationAsset for the active generation. cacheActivePointer
     * rebuilds it, and it is emptied whenever the pointer cache is dropped.
     */
    public Map cachedAssetIndex = Collections.emptyMap();
    /**
     * Maps a delivery key to its GenerationAsset for the rollback generation; findRollbackAsset
     * fills it.
     */
    public Map cachedGenerationIndex = Collections.emptyMap();
    /**
     * SHA-256 digests of objects staged or reused since the last activation. reserveStorage never
     * evicts these, and releaseStagedMedia only deletes digests it finds here. Activation clears
     * the set because the objects are then referenced by the pointer or the journal.
     */
    public final HashSet inFlightObjects = new HashSet();
    /**
     * Source of the usable byte count read by availableBytes.
     */
    public final UsableSpaceSupplier storageStats;
    public final CurrentTimeSupplier clock;
    public final File partialsDir;
    public final File objectsDir;
    public final File generationsDir;
    /**
     * The pointer, the journal and their .next siblings live directly under root. A .next file is
     * a write target that is renamed over the real file once synced, and the constructor deletes
     * any .next file left behind.
     */
    public final File activePointerFile;
    public final File activePointerNextFile;
    public final File activationJournalFile;
    public final File activationJournalNextFile;
    /**
     * Last parsed active generation as a (generation id, asset list) pair. It is valid only while
     * cachedPointerDigest equals the SHA-256 of the pointer file bytes.
     */
    public PlayerConfigStore cachedActivePointer;
    public String cachedPointerDigest;

    /**
     * Opens the store under {@code root} and recovers from any interrupted
     * staging, resume or activation left behind by a previous process.
     *
     * @param root directory for all durable media state.
     */
    public DurableMediaStore(File root) throws MediaStorageException {
        // All paths are derived from root here. Only the four directories are created below; the
        // pointer and journal files appear later, on the first activation.
        this.storageStats = new UsableSpaceSupplier(root);
        this.clock = new CurrentTimeSupplier();
        this.partialsDir = new File(root, "partials");
        this.objectsDir = new File(root, "objects");
        this.generationsDir = new File(root, "generations");
        this.activePointerFile = new File(root, "active.pointer");
        this.activePointerNextFile = new File(root, "active.pointer.next");
        this.activationJournalFile = new File(root, "activation.pending");
        this.activationJournalNextFile = new File(root, "activation.pending.next");

        // The directories are created before anything is listed, so listFiles below returns null
        // only when a directory cannot be read.
        ensureDirectory(root);
        ensureDirectory(partialsDir);
        ensureDirectory(objectsDir);
        ensureDirectory(generationsDir);

        // Recovery first sorts out the partials. Every name starts out as a leftover, and only
        // consistent resume pairs are struck off the list. A single-pass .part file from
        // stageNewMedia, a lone .resume.part or any stray file is therefore deleted.
        File[] partials = partialsDir.listFiles();
        if (partials == null) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("RECOVERY_FAILED", "The partial directory cannot be inspected.");
        }
        HashSet leftovers = new HashSet();
        for (File file : partials) {
            leftovers.add(file.getName());
        }
        for (File file : partials) {
            String name = file.getName();
            if (resumeMetaPattern.matcher(name).matches()) {
                // The first 64 characters are the SHA-256 hex of the asset id, as produced by
                // resumePaths. For a name <h>.resume.meta, the partial looked up is
                // <h>.resume.part.
                String assetIdHash = name.substring(0, 64);
                File resumeFile = new File(partialsDir, assetIdHash + ".resume.part");
                try {
                    ResourceKey expectations = parseAssetMetadata(readMetadataFile(file));
                    String expectedId = expectations.id;
                    long expectedSize = expectations.size;
                    // A pair is kept only when three things hold: the journal names an asset that
                    // hashes to the file prefix, the partial exists as a file, and the partial is
                    // no longer than the expected size. A partial equal to the size is also kept,
                    // and getResumeOffset completes it later.
                    if (!assetIdHash.equals(sha256Hex(expectedId.getBytes(StandardCharsets.UTF_8)))
                            || !resumeFile.isFile()
                            || resumeFile.length() > expectedSize) {
                        throw new MediaStorageException("RECOVERY_FAILED", "A resume journal is inconsistent.");
                    }
                    leftovers.remove(name);
                    leftovers.remove(resumeFile.getName());
                } catch (MediaStorageException recoveredError) {
                    deleteOrFail(file, "RECOVERY_FAILED");
                    deleteOrFail(resumeFile, "RECOVERY_FAILED");
                    leftovers.remove(name);
                    leftovers.remove(resumeFile.getName());
                }
            }
        }
        // Deletion waits until after the scan because a resume pair is only known to be valid once
        // its .meta entry has been examined. Deleting during the first loop could remove a partial
        // whose journal comes later in the listing.
        for (Object remaining : leftovers) {
            File file = new File(partialsDir, (String) remaining);
            if (file.exists()) {
                deleteOrFail(file, "RECOVERY_FAILED");
            }
        }
        // A leftover .next file belongs to a write that never reached its rename, so the real
        // pointer and journal are still the last complete versions.
        deleteOrFail(activePointerNextFile, "RECOVERY_FAILED");
        deleteOrFail(activationJournalNextFile, "RECOVERY_FAILED");
        File[] entries = generationsDir.listFiles();
        if (entries == null) {
            ErrorHelper.throwWrapped("RECOVERY_FAILED", "The generation directory cannot be inspected.");
        }
        // Removes half-written generation metadata left by commitGeneration. Committed .generation
        // files are kept even when no pointer refers to them.
        for (File entry : entries) {
            if (entry.getName().endsWith(".next") || entry.getName().endsWith(".part")) {
                deleteOrFail(entry, "RECOVERY_FAILED");
            }
        }

        // The second phase makes the active pointer and the activation journal agree.
        // getActivePointer verifies the pointer, the generation file and every object it names, so
        // a missing or corrupt object also lands in the catch below.
        File journal = activationJournalFile;
        PlayerConfigStore active;
        try {
            active = getActivePointer();
        } catch (MediaStorageException ignored) {
            cachedActivePointer = null;
            cachedAssetIndex = Collections.emptyMap();
            cachedPointerDigest = null;
            clearActiveCache();
            // The active pointer is invalid: try restoring the previous generation from the activation journal
            try {
                if (!journal.exists()) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID",
                            "No rollback journal exists for the invalid active generation.");
                }
                // A journal written for a first activation has no previous pointer. In that case
                // nothing can be restored, and the store is reset.
                BinaryPayload journalEntry = parseActivationJournal(readMetadataFile(journal));
                String previousId = journalEntry.mimeType;
                byte[] previousPointer = (byte[]) journalEntry.bytes;
                if (previousPointer == null || previousId == null) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID",
                            "The invalid active generation has no previous generation to restore.");
                }
                // parseActiveGeneration re-verifies the previous generation's metadata file and
                // objects before the pointer is written back.
                PlayerConfigStore previousGeneration = parseActiveGeneration(previousPointer);
                String restoredId = (String) previousGeneration.context;
                if (!restoredId.equals(previousId)) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID",
                            "The durable media activation journal previous generation is invalid.");
                }
                // The pointer is restored before the journal is deleted. A crash between the two
                // leaves a valid pointer equal to the journal's previous generation, which the
                // branch below treats as an activation that never happened.
                replaceActivePointer(previousPointer);
                deleteOrFail(journal, "RECOVERY_FAILED");
                // Re-reading through getActivePointer also refills the pointer cache with the
                // restored generation.
                PlayerConfigStore restored = getActivePointer();
                if (restored == null || !((String) restored.context).equals(restoredId)) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID",
                            "The previous durable media generation could not be restored.");
                }
            } catch (MediaStorageException restoreFailed) {
                // Last resort: neither the pointer nor its rollback is usable, so both files are
                // removed and the store starts with no active generation. The objects stay on disk
                // and become candidates for eviction.
                cachedActivePointer = null;
                cachedAssetIndex = Collections.emptyMap();
                cachedPointerDigest = null;
                clearActiveCache();
                deleteOrFail(activePointerFile, "RECOVERY_FAILED");
                deleteOrFail(journal, "RECOVERY_FAILED");
            }
            // Recovery ends here; the journal checks below apply only when the pointer is valid.
            return;
        }
        // With a valid pointer, a journal is kept only when it describes the generation now
        // active, that is, an activation still waiting for confirmActivation or
        // rollbackActivation.
        if (journal.exists()) {
            try {
                BinaryPayload journalEntry = parseActivationJournal(readMetadataFile(journal));
                String journalGen = journalEntry.mimeType;
                byte[] journalPointer = (byte[]) journalEntry.bytes;
                // A journal whose stored previous pointer resolves to a different generation id
                // than the one it records is treated as corrupt.
                if (journalPointer != null
                        && !((String) parseActiveGeneration(journalPointer).context).equals(journalGen)) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID",
                            "The durable media activation journal previous generation is invalid.");
                }
                // Example: the journal records generation B with previous A. If B is active, the
                // journal is kept. If A is active, the crash came after the journal was installed
                // but before the pointer swap, so the journal is dropped. Any other active id is
                // an error.
                boolean activeMatchesJournal = active != null
                        && ((String) active.context).equals(journalEntry.name);
                // With no active pointer, the journal must record no previous generation. This is
                // a first activation that stopped before its pointer was written.
                boolean previousMatches = active == null
                        ? journalGen == null
                        : ((String) active.context).equals(journalGen);
                if (!activeMatchesJournal) {
                    if (!previousMatches) {
                        // This exception is caught by the handler just below, so the journal is
                        // deleted in this case as well.
                        throw new MediaStorageException("ACTIVE_STATE_INVALID",
                                "The durable media activation journal does not match the active generation.");
                    }
                    // The previous generation is still active, so the activation never happened: drop the journal
                    deleteOrFail(journal, "RECOVERY_FAILED");
                    clearActiveCache();
                }
            } catch (MediaStorageException ignored) {
                // The journal is unreadable or inconsistent: drop it so the store can make progress
                deleteOrFail(journal, "RECOVERY_FAILED");
                // Ensures nothing derived from the dropped journal stays cached.
                clearActiveCache();
            }
        }
    }

    /** Trims and lower-cases a hex digest and checks it against {@code format}. */
    public static String normalizeDigest(String rawHex, Pattern format, String label) throws MediaStorageException {
        // Null becomes the empty string, which no pattern matches, so a null digest is rejected as
        // invalid. For example, " AB12…" becomes "ab12…" before the check.
        String trimmed = rawHex == null ? "" : rawHex.trim().toLowerCase(Locale.ROOT);
        if (!format.matcher(trimmed).matches()) {
            throw new MediaStorageException("INVALID_METADATA",
                    "The durable media " + label + " is invalid.");
        }
        return trimmed;
    }

    /**
     * Null, empty and whitespace-only input all count as an absent digest and return null;
     * anything else must be a valid digest or it is rejected.
     */
    public static String normalizeOptionalDigest(String rawHex, Pattern format, String label)
            throws MediaStorageException {
        return rawHex == null || rawHex.trim().isEmpty()
                ? null
                : normalizeDigest(rawHex, format, label);
    }

    /**
     * Parses a newline-separated {@code key=value} metadata body, rejecting
     * malformed lines, invalid key names and duplicate keys.
     */
    public static HashMap parseMetadata(byte[] payload) throws MediaStorageException {
        // Decoded as US-ASCII, so each byte maps to one char and any non-ASCII byte becomes a
        // replacement character rather than multi-byte text.
        String text = new String(payload, StandardCharsets.US_ASCII);
        HashMap entries = new HashMap();
        // The -1 limit keeps trailing empty strings, so "a=1\n" splits into ["a=1", ""]. Only that
        // final empty piece is skipped; an empty line anywhere else, such as a doubled newline, is
        // malformed.
        String[] segments = text.split("\\n", -1);
        for (int currentLine = 0; currentLine < segments.length; currentLine++) {
            String segment = segments[currentLine];
            if (segment.isEmpty() && currentLine == segments.length - 1) {
                continue;
            }
            int split = segment.indexOf('=');
            // The split uses the first '=', so keys cannot contain '=' but values may. "=v" (empty
            // key) and "k=" (empty value) are both rejected.
            if (split <= 0 || split == segment.length() - 1) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media metadata is malformed.");
            }
            String key = segment.substring(0, split);
            String value = segment.substring(split + 1);
            // put returns the old value when a key repeats, so duplicates are caught in the same
            // test as the key characters; for example, "size=1\nsize=2" is rejected.
            if (!key.matches("[A-Za-z0-9.]+") || entries.put(key, value) != null) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media metadata contains an invalid key.");
            }
        }
        return entries;
    }

    /** Serializes an activation journal entry. */
    public static byte[] buildActivationJournal(byte[] previousPointer, String generationId, String previousGeneration) {
        // Generation ids are hex-encoded so that any text fits the line format. "none" marks a
        // first activation in both previous fields, and parseActivationJournal requires the two
        // fields to agree.
        StringBuilder sb = new StringBuilder();
        appendField(sb, "format", "1");
        appendField(sb, "generation", encodeTextHex(generationId));
        appendField(sb, "previousGeneration", previousGeneration == null ? "none" : encodeTextHex(previousGeneration));
        appendField(sb, "previousPointer", previousPointer != null ? toHex(previousPointer) : "none");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Parses and validates an activation journal entry. */
    public static BinaryPayload parseActivationJournal(byte[] payload) throws MediaStorageException {
        HashMap entries = parseMetadata(payload);
        checkMetadataVersion(entries);
        checkMetadataKeys(entries, new HashSet<>(Arrays.asList(
                "format", "generation", "previousGeneration", "previousPointer")));

        String generation = decodeTextField(requireField(entries, "generation"), "generation id", MAX_TEXT_FIELD_BYTES);
        String encodedPreviousGeneration = requireField(entries, "previousGeneration");
        String encodedPreviousPointer = requireField(entries, "previousPointer");
        // The two previous fields must be "none" together or present together; for example,
        // previousGeneration=none alongside a hex pointer is inconsistent.
        boolean noPrevious = "none".equals(encodedPreviousGeneration);
        boolean noPreviousPointer = "none".equals(encodedPreviousPointer);
        if (noPrevious != noPreviousPointer) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media activation journal is inconsistent.");
            return null;
        }
        String previousGeneration = noPrevious
                ? null
                : decodeTextField(encodedPreviousGeneration, "generation id", MAX_TEXT_FIELD_BYTES);
        byte[] previousPointer = null;
        if (!noPrevious) {
            try {
                // The pointer is the raw hex of a whole pointer file: an even, non-empty run of
                // lowercase hex digits of at most 2,097,152 characters. That is 1,048,576 bytes,
                // equal to MAX_METADATA_SIZE.
                if (encodedPreviousPointer.length() < 2 || encodedPreviousPointer.length() % 2 != 0
                        || encodedPreviousPointer.length() > 2_097_152
                        || !encodedPreviousPointer.matches("[0-9a-f]+")) {
                    throw new IllegalArgumentException();
                }
                previousPointer = new byte[encodedPreviousPointer.length() / 2];
                for (int i = 0; i < encodedPreviousPointer.length(); i += 2) {
                    // Each two-character pair is parsed in base 16; for example, "ff" gives 255,
                    // which the cast stores as the byte -1.
                    previousPointer[i / 2] = (byte) Integer.parseInt(encodedPreviousPointer.substring(i, i + 2), 16);
                }
            } catch (IllegalArgumentException invalid) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media activation pointer is invalid.");
                return null;
            }
        }
        return new BinaryPayload(previousPointer, generation, previousGeneration);
    }

    /** Parses and validates the metadata of a resumable transfer. */
    public static ResourceKey parseAssetMetadata(byte[] payload) throws MediaStorageException {
        HashMap entries = parseMetadata(payload);
        checkMetadataVersion(entries);
        checkMetadataKeys(entries, new HashSet<>(Arrays.asList(
                "format", "asset", "contentType", "size", "sha256")));

        // The exact key set is checked first, then each field. The sha256 field is mandatory here,
        // unlike the optional digests that validateExpectations accepts.
        return new ResourceKey(
                decodeTextField(requireField(entries, "asset"), "asset id", MAX_TEXT_FIELD_BYTES),
                decodeTextField(requireField(entries, "contentType"), "content type", MAX_CONTENT_TYPE_BYTES),
                parseAssetSize(requireField(entries, "size")),
                normalizeDigest(requireField(entries, "sha256"), sha256Pattern, "SHA-256")
        );
    }

    /** Serializes the metadata of a resumable transfer. */
    public static byte[] buildAssetMetadata(ResourceKey asset) {
        // Produces the exact format parseAssetMetadata reads back. In resumeStaging the descriptor
        // comes from describeAsset, so its digest is already lowercase and size is plain decimal.
        StringBuilder sb = new StringBuilder();
        appendField(sb, "format", "1");
        appendField(sb, "asset", encodeTextHex(asset.id));
        appendField(sb, "contentType", encodeTextHex(asset.contentType));
        appendField(sb, "size", Long.toString(asset.size));
        appendField(sb, "sha256", asset.sha256);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies exactly {@code maxBytes} bytes from {@code input} into {@code output},
     * syncing the file and computing SHA-256 and MD5 on the way.
     *
     * @return {@link StringPair} whose first is the SHA-256 hex and second is the MD5 hex.
     */
    public static StringPair stageStream(InputStream input, File output, long maxBytes)
            throws IOException, NoSuchAlgorithmException, MediaStorageException {
        // Both digests are computed in the same pass, so the caller can check either expectation
        // without reading the file again.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream bufferedInput = new BufferedInputStream(input);
             FileOutputStream outputFile = new FileOutputStream(output);
             BufferedOutputStream sink = new BufferedOutputStream(outputFile, 65_536)) {
            byte[] buffer = new byte[65_536];
            long total = 0;
            int read;
            while ((read = bufferedInput.read(buffer)) != -1) {
                total += read;
                // The size check runs before the write, so bytes beyond maxBytes are never
                // written. For example, with maxBytes 100, a 150-byte stream fails once total
                // reaches 150.
                if (total > maxBytes) {
                    throw new MediaStorageException("SIZE_MISMATCH",
                            "The staged media is larger than expected.");
                }
                sha256.update(buffer, 0, read);
                md5.update(buffer, 0, read);
                sink.write(buffer, 0, read);
            }
            // A stream that ends early is rejected as well, so a returned pair always describes
            // exactly maxBytes bytes.
            if (total != maxBytes) {
                throw new MediaStorageException("SIZE_MISMATCH",
                        "The staged media size does not match.");
            }
            // flush moves the buffered tail into the file stream, and sync forces it to the device
            // before the caller may rename the file into objects. Both must happen before
            // try-with-resources closes the streams.
            sink.flush();
            outputFile.getFD().sync();
        }
        return new StringPair(toHex(sha256.digest()), toHex(md5.digest()));
    }

    /**
     * Appends {@code input} to a resumable partial of {@code existingBytes} bytes.
     * Whatever was written is synced even when the transfer fails, so it can be resumed.
     */
    public static void appendResumableStream(InputStream input, File output, long existingBytes, long expectedBytes)
            throws IOException, MediaStorageException {
        // The on-disk length must equal the caller's offset. This keeps bytes from being appended
        // at the wrong position if the partial changed between getResumeOffset and this call.
        if (!output.isFile() || output.length() != existingBytes) {
            ErrorHelper.throwWrapped("RESUME_OFFSET_MISMATCH",
                    "The durable media partial changed before it could be resumed.");
            return;
        }
        long total = existingBytes;
        try (InputStream bufferedInput = new BufferedInputStream(input);
             FileOutputStream outputFile = new FileOutputStream(output, true)) {
            byte[] buffer = new byte[65_536];
            int read;
            try {
                while ((read = bufferedInput.read(buffer)) != -1) {
                    total += read;
                    // Unlike stageStream, a short stream is not an error here; resumeStaging
                    // checks the final length and reports STAGING_INCOMPLETE.
                    if (total > expectedBytes) {
                        throw new MediaStorageException("SIZE_MISMATCH",
                                "The resumable media transfer is larger than expected.");
                    }
                    outputFile.write(buffer, 0, read);
                }
            } finally {
                // This runs on success and on every failure, so the bytes written so far are on
                // the device and the next getResumeOffset counts them.
                outputFile.flush();
                outputFile.getFD().sync();
            }
        }
    }

    /**
     * Checks that {@code file} has the expected size and SHA-256 digest, and
     * the legacy MD5 digest when one is expected.
     */
    public static void verifyObject(File file, long expectedSize, String expectedSha256, String expectedMd5)
            throws MediaStorageException {
        // The length is checked before hashing, so a missing or wrong-sized file fails without any
        // content being read.
        if (!file.isFile() || file.length() != expectedSize) {
            ErrorHelper.throwWrapped("OBJECT_INVALID", "A referenced durable media object is missing or has the wrong size.");
            return;
        }
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missingDigest) {
            throw new MediaStorageException("DIGEST_UNAVAILABLE", "A required media digest is unavailable.", missingDigest);
        }
        // MD5 is computed only when expectedMd5 is non-null; SHA-256 is always checked.
        MessageDigest md5 = null;
        if (expectedMd5 != null) {
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException missingDigest) {
                throw new MediaStorageException("DIGEST_UNAVAILABLE", "A required media digest is unavailable.", missingDigest);
            }
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65_536];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Guards against the file growing after the length check; hashing stops at the
                // first read that passes expectedSize.
                if (total > expectedSize) {
                    throw new MediaStorageException("OBJECT_INVALID", "A durable media object is larger than expected.");
                }
                sha256.update(buffer, 0, read);
                if (md5 != null) {
                    md5.update(buffer, 0, read);
                }
            }
            // Checking total again catches a file that shrank during reading. toHex yields
            // lowercase, so expectedSha256 must already be lowercase to match.
            if (total != expectedSize || !digestEquals(expectedSha256, toHex(sha256.digest()))) {
                ErrorHelper.throwWrapped("OBJECT_INVALID", "A durable media object failed SHA-256 verification.");
                return;
            }
            if (md5 != null && !digestEquals(expectedMd5, toHex(md5.digest()))) {
                ErrorHelper.throwWrapped("OBJECT_INVALID", "A durable media object failed legacy MD5 verification.");
            }
        } catch (MediaStorageException e) {
            // MediaStorageException is rethrown unchanged ahead of the IOException handler below.
            throw e;
        } catch (IOException readError) {
            throw new MediaStorageException("OBJECT_INVALID", "A durable media object cannot be read.", readError);
        }
    }

    /** Writes and syncs a metadata file, replacing any previous content. */
    public static void writeMetadataFile(File target, byte[] payload) throws MediaStorageException {
        // The old file is removed first, so the new content goes into a fresh file; if the delete
        // fails, nothing is written.
        deleteOrFail(target, "METADATA_WRITE_FAILED");
        try (FileOutputStream outputFile = new FileOutputStream(target)) {
            outputFile.write(payload);
            outputFile.flush();
            outputFile.getFD().sync();
        } catch (IOException writeError) {
            // A failed write removes the half-written target, so a later read finds no file rather
            // than truncated content.
            deleteQuietly(target);
            throw new MediaStorageException("METADATA_WRITE_FAILED", "Durable media metadata could not be written.", writeError);
        }
    }

    /** Lowercase hex SHA-256 of {@code payload}. */
    public static String sha256Hex(byte[] payload) {
        // Every Java platform is required to provide SHA-256, so the IllegalStateException branch
        // is not expected to be reached.
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return toHex(sha256.digest(payload));
        } catch (NoSuchAlgorithmException missingDigest) {
            throw new IllegalStateException(missingDigest);
        }
    }

    /** Reads a whole metadata file, bounded by {@link #MAX_METADATA_SIZE}. */
    public static byte[] readMetadataFile(File source) throws MediaStorageException {
        // An empty file is rejected like a missing one, so a zero-length pointer or journal counts
        // as invalid state.
        if (!source.isFile() || source.length() < 1 || source.length() > MAX_METADATA_SIZE) {
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media metadata is missing or too large.");
            return null;
        }
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(source));
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) source.length())) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while (true) {
                read = inputStream.read(buffer);
                if (read == -1) {
                    return output.toByteArray();
                }
                total += read;
                // Counts the bytes actually read, in case the file grew after the length check.
                if (total > MAX_METADATA_SIZE) {
                    throw new MediaStorageException("ACTIVE_STATE_INVALID", "Durable media metadata is too large.");
                }
                output.write(buffer, 0, read);
            }
        } catch (MediaStorageException e) {
            throw e;
        } catch (IOException e) {
            throw new MediaStorageException("ACTIVE_STATE_INVALID", "Durable media metadata cannot be read.", e);
        }
    }

    /** Only metadata format {@code 1} is supported. */
    public static void checkMetadataVersion(HashMap entries) throws MediaStorageException {
        // A missing format key yields null and fails the same way as an unknown version.
        if (!"1".equals(entries.get("format"))) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media metadata version is unsupported.");
        }
    }

    /** The metadata must contain exactly {@code expectedKeys}. */
    public static void checkMetadataKeys(HashMap entries, HashSet expectedKeys) throws MediaStorageException {
        // Set equality rejects both a missing key and an extra one; for example, an asset metadata
        // file with one added key is refused even if every required key is present.
        if (!entries.keySet().equals(expectedKeys)) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media metadata contains unexpected fields.");
        }
    }

    /** Returns the non-empty value stored under {@code key}. */
    public static String requireField(HashMap entries, String key) throws MediaStorageException {
        // parseMetadata already rejects empty values, so in practice this catches keys that are
        // absent.
        String value = (String) entries.get(key);
        if (value == null || value.isEmpty()) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media metadata is incomplete.");
            return null;
        }
        return value;
    }

    /** Appends a {@code key=value\n} line. */
    public static void appendField(StringBuilder sb, String key, String value) {
        // No escaping is done, so values must not contain newlines; callers hex-encode free text
        // so that it never does.
        sb.append(key).append('=').append(value).append('\n');
    }

    /** Lowercase two-digit hex of each byte. */
    public static String toHex(byte[] payload) {
        StringBuilder sb = new StringBuilder(payload.length * 2);
        for (byte payloadByte : payload) {
            // Masking with 0xff turns negative bytes into 0–255 before formatting; for example,
            // byte -1 becomes "ff" and byte 10 becomes "0a".
            sb.append(String.format(Locale.ROOT, "%02x", payloadByte & 0xff));
        }
        return sb.toString();
    }

    /** Creates {@code directory} if needed and checks that it is a directory. */
    public static void ensureDirectory(File directory) throws MediaStorageException {
        // This reads as (missing and cannot be created) or (not a directory), so a regular file at
        // the path also fails.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("STORAGE_UNAVAILABLE", "The app-private durable media directory is unavailable.");
        }
    }

    /** Encode a text as lowercase UTF-8 hex. */
    public static String encodeTextHex(String text) {
        // Inverse of decodeTextField; for example, "hi" becomes "6869".
        return toHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Constant-time equality of two digest strings. */
    public static boolean digestEquals(String expected, String actual) {
        // Strings of different lengths compare unequal; both arguments must be non-null.
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8)
        );
    }

    /** Parse the strict UTF-8 hex encoding of a text field. */
    public static String decodeTextField(String encoded, String label, int maxBytes) throws MediaStorageException {
        try {
            // Only even-length lowercase hex is accepted. An empty string passes this check and is
            // then rejected as blank by validateTextField.
            if (encoded.length() % 2 != 0 || !encoded.matches("[0-9a-f]*")) {
                throw new IllegalArgumentException();
            }
            byte[] bytes = new byte[encoded.length() / 2];
            for (int i = 0; i < encoded.length(); i += 2) {
                bytes[i / 2] = (byte) Integer.parseInt(encoded.substring(i, i + 2), 16);
            }
            String value = new String(bytes, StandardCharsets.UTF_8);
            // Re-encoding catches byte sequences that are not valid UTF-8. For example, the lone
            // byte c3 decodes to a replacement character, which encodes back as three different
            // bytes, so it is rejected.
            if (!MessageDigest.isEqual(bytes, value.getBytes(StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException();
            }
            validateTextField(value, label, maxBytes);
            return value;
        } catch (IllegalArgumentException invalid) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "Durable media text metadata is invalid.");
        }
        return null;
    }

    /** Verify that a text field is non-blank, has no NUL, is at most maxBytes UTF-8, and round-trips exactly. */
    public static void validateTextField(String value, String label, int maxBytes) throws MediaStorageException {
        byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
        // The byte limit counts UTF-8 bytes, so 2,048 bytes may be fewer characters. A string with
        // an unpaired surrogate encodes it as '?', decodes to a different string and fails the
        // round trip.
        if (value == null || value.trim().isEmpty() || value.indexOf(0) >= 0
                || bytes.length > maxBytes
                || !value.equals(new String(bytes, StandardCharsets.UTF_8))) {
            throw new MediaStorageException("INVALID_METADATA",
                    "The durable media " + label + " is invalid.");
        }
    }

    /** Parse a decimal asset size, rejecting non-integer or out-of-range values. */
    public static long parseAssetSize(String decimal) throws MediaStorageException {
        try {
            // Long.parseLong rejects blanks and overflow with NumberFormatException but accepts a
            // leading sign, so "+5" reads as 5. Negatives and anything above 549,755,813,888 (512
            // GiB) are turned into the same exception.
            long value = Long.parseLong(decimal);
            if (value < 0 || value > MAX_OBJECT_SIZE) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException invalid) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "A durable media asset size is invalid.");
            return 0;
        }
    }

    /** Silent best-effort delete. */
    public static void deleteQuietly(File path) {
        // Accepts null and ignores the delete result; used on error paths so that the original
        // exception is the one that reaches the caller.
        if (path != null && path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.delete();
        }
    }

    /** Strict file delete that throws on failure. */
    public static void deleteOrFail(File path, String failCode) throws MediaStorageException {
        // A missing path counts as success, so this can run on files that may or may not exist, as
        // in constructor recovery.
        if (path.exists() && !path.delete()) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped(failCode, "An obsolete durable media file could not be removed.");
        }
    }

    /** Remove the resume partial and its metadata file. */
    public static void cleanupPartial(PlayerConfigStore paths) throws MediaStorageException {
        // first is the .resume.part file and second the .resume.meta file, as built by
        // resumePaths; the partial is removed first.
        deleteOrFail((File) paths.context, "PARTIAL_CLEANUP_FAILED");
        deleteOrFail((File) paths.preferences, "PARTIAL_CLEANUP_FAILED");
    }

    /** Delivery key of an asset within a generation. */
    public static String assetKey(String generationId, String assetId) throws MediaStorageException {
        // Both ids are validated before hashing. The key is the SHA-256 of "media-delivery-v1:"
        // plus the two id digests joined by ':'. It is always 64 lowercase hex characters, and the
        // same asset id gives a different key in a different generation.
        validateTextField(generationId, "generation id", MAX_TEXT_FIELD_BYTES);
        String generationDigest = sha256Hex(generationId.getBytes(StandardCharsets.UTF_8));
        validateTextField(assetId, "asset id", MAX_TEXT_FIELD_BYTES);
        String seed = "media-delivery-v1:" + generationDigest + ":" + sha256Hex(assetId.getBytes(StandardCharsets.UTF_8));
        return sha256Hex(seed.getBytes(StandardCharsets.UTF_8));
    }

    /** Storage path lookup: returns {@code objectsDir/<sha256>.media}. */
    public final File objectFile(String sha256) {
        // The digest is used as given; no format check is made here.
        return new File(objectsDir, sha256 + ".media");
    }

    /** Reset the cached rollback generation read from the activation journal. */
    public final void clearActiveCache() {
        // Called whenever the pointer or journal changes, so that findRollbackAsset rebuilds its
        // index from the current journal.
        cachedGeneration = null;
        cachedGenerationIndex = Collections.emptyMap();
        cachedJournalDigest = null;
    }

    /** Moves the file's modification time forward to now, never backwards; used for eviction order. */
    public final void touchFile(File file) {
        // Math.max(0, ...) keeps the argument non-negative, because setLastModified throws on a
        // negative time.
        file.setLastModified(Math.max(file.lastModified(), Math.max(0L, System.currentTimeMillis())));
    }

    /** Bounds-check an asset expectation; at least one digest is required. */
    public final synchronized void validateExpectations(String assetId, String contentType, long size,
            String sha256Hex, String md5Hex) throws MediaStorageException {
        validateTextField(assetId, "asset id", MAX_TEXT_FIELD_BYTES);
        validateTextField(contentType, "content type", MAX_CONTENT_TYPE_BYTES);
        // This is the same 0 to 512 GiB range that parseAssetSize enforces when reading metadata.
        if (size < 0 || size > MAX_OBJECT_SIZE) {
            throw new MediaStorageException("INVALID_EXPECTATION", "The expected media size is invalid.");
        }
        String normalizedSha = normalizeOptionalDigest(sha256Hex, sha256Pattern, "SHA-256");
        String normalizedMd5 = normalizeOptionalDigest(md5Hex, md5Pattern, "legacy MD5");
        // Either digest alone is enough here; describeAsset requires SHA-256 separately.
        if (normalizedSha == null && normalizedMd5 == null) {
            throw new MediaStorageException("INVALID_EXPECTATION", "At least one expected media digest is required.");
        }
    }

    /**
     * Build + validate a {@link ResourceKey}. This is the shared prologue
     * of the resumable transfer paths.
     */
    public final ResourceKey describeAsset(
        String assetId, String contentType, long size,
        String sha256Hex
    ) throws MediaStorageException {
        // MD5 is passed as null, so a missing SHA-256 fails the at-least-one-digest check.
        // normalizeDigest then produces the lowercase form stored in the descriptor.
        validateExpectations(assetId, contentType, size, sha256Hex, null);
        validateTextField(assetId, "asset id", MAX_TEXT_FIELD_BYTES);
        validateTextField(contentType, "content type", MAX_CONTENT_TYPE_BYTES);
        String normalized = normalizeDigest(sha256Hex, sha256Pattern, "SHA-256");
        return new ResourceKey(assetId, contentType, size, normalized);
    }

    /**
     * Paths of an asset's resume partial and metadata, keyed by the SHA-256 of
     * the asset id: {@code <digest>.resume.part} and {@code <digest>.resume.meta}.
     */
    public final PlayerConfigStore resumePaths(String assetId) {
        // Keyed only by asset id, so two transfers for the same asset id share one partial
        // whatever their content type or digest. getResumeOffset compares the stored metadata to
        // tell them apart.
        String assetIdDigest = sha256Hex(assetId.getBytes(StandardCharsets.UTF_8));
        File partial = new File(partialsDir, assetIdDigest + ".resume.part");
        File metadata = new File(partialsDir, assetIdDigest + ".resume.meta");
        return new PlayerConfigStore(partial, metadata);
    }

    /**
     * Verify that an existing durable object matches the requested asset and
     * reuse it without a new transfer; returns {@code null} when none matches.
     */
    public final synchronized GenerationAsset reuseExistingAsset(
        String assetId, String contentType, long size,
        String sha256Hex, String md5Hex
    ) throws MediaStorageException {
        validateExpectations(assetId, contentType, size, sha256Hex, md5Hex);
        validateTextField(assetId, "asset id", MAX_TEXT_FIELD_BYTES);
        validateTextField(contentType, "content type", MAX_CONTENT_TYPE_BYTES);
        String normalizedSha = normalizeOptionalDigest(sha256Hex, sha256Pattern, "SHA-256");
        String normalizedMd5 = normalizeOptionalDigest(md5Hex, md5Pattern, "legacy MD5");
        // With a SHA-256 the object is found by name; an existing file that fails verification
        // raises OBJECT_INVALID instead of returning null.
        if (normalizedSha != null) {
            File object = objectFile(normalizedSha);
            if (!object.exists()) {
                return null;
            }
            verifyObject(object, size, normalizedSha, normalizedMd5);
            touchFile(object);
            // Marking the digest in-flight keeps reserveStorage from evicting the object before a
            // generation that uses it is activated.
            inFlightObjects.add(normalizedSha);
            return new GenerationAsset(assetId, contentType, size, normalizedSha, normalizedMd5);
        }
        // With only MD5, reuse is limited to assets of the active generation whose id, content
        // type, size and MD5 all match; peekActivePointer may return its cached generation.
        PlayerConfigStore active = peekActivePointer();
        if (active == null) {
            return null;
        }
        for (GenerationAsset candidate : (List<GenerationAsset>) active.preferences) {
            if (candidate.id.equals(assetId)
                    && candidate.contentType.equals(contentType)
                    && candidate.size == size
                    && candidate.md5 != null
                    && digestEquals(candidate.md5, normalizedMd5)) {
                File object = objectFile(candidate.sha256);
                verifyObject(object, candidate.size, candidate.sha256, candidate.md5);
                touchFile(object);
                inFlightObjects.add(candidate.sha256);
                return candidate;
            }
        }
        return null;
    }

    /**
     * Read the active generation, reusing the cached one while the pointer
     * bytes are unchanged.
     */
    public final PlayerConfigStore peekActivePointer() throws MediaStorageException {
        File pointer = activePointerFile;
        // A missing pointer means there is no active generation, and the pointer cache is dropped.
        if (!pointer.exists()) {
            cachedActivePointer = null;
            cachedAssetIndex = Collections.emptyMap();
            cachedPointerDigest = null;
            return null;
        }
        byte[] bytes = readMetadataFile(pointer);
        String digest = sha256Hex(bytes);
        // The cache is used only when the SHA-256 of the current bytes equals the digest recorded
        // when the cache was built. On a hit, the generation file and objects are not re-verified,
        // unlike in getActivePointer.
        if (cachedActivePointer != null && digestEquals(digest, cachedPointerDigest)) {
            return cachedActivePointer;
        }
        PlayerConfigStore parsed = parseActiveGeneration(bytes);
        cacheActivePointer(bytes, parsed);
        return parsed;
    }

    /** Safe free-space estimate. Clamped to {@link #JS_SAFE_INTEGER_MAX}. */
    public final long availableBytes() {
        // Negative readings become 0 and values above 2^53 - 1 are capped; for example, a reading
        // of -1 yields 0.
        return Math.min(JS_SAFE_INTEGER_MAX, Math.max(0L, storageStats.getAsLong()));
    }

    /**
     * Looks up an asset by delivery key in the generation that a pending
     * activation would roll back to; returns {@code null} when there is none.
     */
    public final GenerationAsset findRollbackAsset(String deliveryKey) throws MediaStorageException {
        File journal = activationJournalFile;
        // No journal means no pending activation, so the rollback cache is emptied and nothing is
        // found.
        if (!journal.exists()) {
            clearActiveCache();
            return null;
        }
        byte[] bytes = readMetadataFile(journal);
        String digest = sha256Hex(bytes);
        // The journal is parsed only when nothing is cached or its bytes changed since the cache
        // was built.
        if (cachedGeneration == null || !digestEquals(digest, cachedJournalDigest)) {
            BinaryPayload pending = parseActivationJournal(bytes);
            byte[] previousPointer = (byte[]) pending.bytes;
            // A first activation has no previous generation. The digest is recorded but
            // cachedGeneration stays null, so the next call parses the journal again.
            if (previousPointer == null) {
                clearActiveCache();
                cachedJournalDigest = digest;
                return null;
            }
            PlayerConfigStore previous = parseActiveGeneration(previousPointer);
            String previousId = (String) previous.context;
            if (!previousId.equals(pending.mimeType)) {
                clearActiveCache();
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media activation journal previous generation is invalid.");
                return null;
            }
            // Keys are built with assetKey from the previous generation id, so a key made for a
            // different generation id does not match.
            HashMap index = new HashMap();
            for (GenerationAsset asset : (List<GenerationAsset>) previous.preferences) {
                index.put(assetKey(previousId, asset.id), asset);
            }
            cachedGeneration = previous;
            cachedGenerationIndex = Collections.unmodifiableMap(index);
            cachedJournalDigest = digest;
        }
        return (GenerationAsset) cachedGenerationIndex.get(deliveryKey);
    }

    /**
     * Walk the active and rollback generations and return the SHA-256 set of
     * every durable object referenced by the on-disk state.
     */
    public final HashSet collectReferencedDigests() throws MediaStorageException {
        HashSet referenced = new HashSet();
        // getActivePointer re-verifies the pointer and every object, so any invalid state aborts
        // the walk instead of returning an incomplete set.
        PlayerConfigStore active = getActivePointer();
        if (active != null) {
            for (GenerationAsset asset : (List<GenerationAsset>) active.preferences) {
                referenced.add(asset.sha256);
            }
        }
        // The previous generation of a pending activation is included, so a rollback can still
        // find its objects.
        BinaryPayload pointers = readActivationJournal();
        if (pointers != null) {
            byte[] previousPointer = (byte[]) pointers.bytes;
            if (previousPointer != null) {
                PlayerConfigStore previous = parseActiveGeneration(previousPointer);
                if (!((String) previous.context).equals(pointers.mimeType)) {
                    //noinspection DataFlowIssue -- throwWrapped never returns
                    ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media activation journal previous generation is invalid.");
                    return null;
                }
                for (GenerationAsset asset : (List<GenerationAsset>) previous.preferences) {
                    referenced.add(asset.sha256);
                }
            }
        }
        return referenced;
    }

    /** Read the activation journal and require that it is pending for {@code generationId}. */
    public final BinaryPayload requirePendingActivation(String generationId) throws MediaStorageException {
        // The id must equal the generation the journal records. A stored previous pointer must
        // also resolve to the recorded previous id.
        validateTextField(generationId, "generation id", MAX_TEXT_FIELD_BYTES);
        BinaryPayload pending = readActivationJournal();
        if (pending == null || !pending.name.equals(generationId)) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVATION_NOT_PENDING", "The requested durable media generation is not pending confirmation.");
            return null;
        }
        byte[] previousPointer = (byte[]) pending.bytes;
        if (previousPointer != null
                && !((String) parseActiveGeneration(previousPointer).context).equals(pending.mimeType)) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media activation journal previous generation is invalid.");
            return null;
        }
        return pending;
    }

    /** Parse and return the activation journal, or {@code null} if no activation is pending. */
    public final BinaryPayload readActivationJournal() throws MediaStorageException {
        // The existence check and the read run under the store lock. The journal is fully parsed
        // on every call, with no caching.
        synchronized (this) {
            if (activationJournalFile.exists()) {
                return parseActivationJournal(readMetadataFile(activationJournalFile));
            }
        }
        return null;
    }

    /**
     * Move a resumable transfer's complete partial into the object store after
     * verifying it. Invalid partials are deleted before the invalid-object
     * exception reaches the caller.
     */
    public final void activateResumedObject(ResourceKey asset, PlayerConfigStore paths) throws MediaStorageException {
        try {
            File partial = (File) paths.context;
            // The partial is fully re-hashed before it can become an object. MD5 is null because
            // resume metadata carries only SHA-256.
            verifyObject(partial, asset.size, asset.sha256, null);
            File object = objectFile(asset.sha256);
            // If the object already exists, it is verified and the redundant partial is removed
            // instead of renamed.
            if (object.exists()) {
                verifyObject(object, asset.size, asset.sha256, null);
                deleteOrFail(partial, "PARTIAL_CLEANUP_FAILED");
            } else if (!partial.renameTo(object)) {
                throw new MediaStorageException("OBJECT_ACTIVATION_FAILED", "The verified resumable media object could not be activated.");
            }
            // The metadata file goes last. If the rename fails, the journal still exists, and
            // getResumeOffset retries activation with the complete partial.
            deleteOrFail((File) paths.preferences, "PARTIAL_CLEANUP_FAILED");
        } catch (MediaStorageException failure) {
            // Only verification failures discard the transfer. For example, a SHA-256 mismatch
            // deletes the partial and its metadata so the next offset is 0, while an activation or
            // cleanup failure keeps both.
            if ("OBJECT_INVALID".equals(failure.code)) {
                cleanupPartial(paths);
            }
            throw failure;
        }
    }

    /**
     * Write {@code bytes} as the new active pointer, replacing the previous one
     * atomically through the {@code active.pointer.next} intermediate.
     */
    public final void replaceActivePointer(byte[] bytes) throws MediaStorageException {
        // The caches are dropped before writing, so a failure cannot leave them describing a
        // pointer that may have changed.
        cachedActivePointer = null;
        cachedAssetIndex = Collections.emptyMap();
        cachedPointerDigest = null;
        clearActiveCache();
        File next = activePointerNextFile;
        // writeMetadataFile syncs the .next file before the rename, so the pointer file is never
        // left half-written.
        writeMetadataFile(next, bytes);
        // On a failed rename the .next file is discarded and the current pointer stays in place.
        if (!next.renameTo(activePointerFile)) {
            deleteQuietly(next);
            ErrorHelper.throwWrapped("ACTIVATION_FAILED", "The durable active-generation pointer could not be replaced.");
        }
    }

    /**
     * Indexes the active generation's assets by assetKey and records the SHA-256 of the pointer
     * bytes that peekActivePointer compares against. It must be given the bytes the pair was
     * parsed from; otherwise the cache is matched against the wrong digest.
     */
    public final void cacheActivePointer(byte[] pointerBytes, PlayerConfigStore active) throws MediaStorageException {
        HashMap index = new HashMap();
        for (GenerationAsset asset : (List<GenerationAsset>) active.preferences) {
            index.put(assetKey((String) active.context, asset.id), asset);
        }
        cachedActivePointer = active;
        cachedAssetIndex = Collections.unmodifiableMap(index);
        cachedPointerDigest = sha256Hex(pointerBytes);
    }

    /**
     * Persist the generation-metadata file describing a list of assets and
     * return the generation together with the pointer bytes that activate it.
     *
     * <p>The write is idempotent: if the metadata file already exists with the
     * same content, it is kept. If the content differs, a
     * {@link MediaStorageException} with code {@code "GENERATION_CONFLICT"} is thrown.
     */
    public final PlayerConfigStore commitGeneration(String generationId, ArrayList assets) throws MediaStorageException {
        validateTextField(generationId, "generation id", MAX_TEXT_FIELD_BYTES);
        // The asset count is bounded before any object is verified; parseActiveGeneration applies
        // the same bound when reading.
        if (assets.size() > MAX_GENERATION_ASSETS) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("INVALID_GENERATION", "An active generation requires a bounded asset list.");
            return null;
        }
        ArrayList normalized = new ArrayList(assets.size());
        HashSet seenIds = new HashSet();
        for (Object candidate : assets) {
            GenerationAsset asset = (GenerationAsset) candidate;
            if (asset == null) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("INVALID_GENERATION", "The generation contains an invalid asset.");
                return null;
            }
            String sha256 = asset.sha256;
            validateAsset(asset);
            // Duplicate ids are rejected because delivery keys derive from the asset id, and
            // parseActiveGeneration would refuse such a file.
            if (!seenIds.add(asset.id)) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("INVALID_GENERATION", "The generation contains duplicate asset ids.");
                return null;
            }
            // Every object must exist and hash correctly before its generation is written, so a
            // committed generation refers only to verified content.
            verifyObject(objectFile(sha256), asset.size, sha256, asset.md5);
            normalized.add(asset);
        }

        StringBuilder metadata = new StringBuilder();
        appendField(metadata, "format", "1");
        appendField(metadata, "generation", encodeTextHex(generationId));
        // Layout for one asset: format=1, generation=<hex id>, assetCount=1, then asset.0.id,
        // asset.0.contentType, asset.0.size, asset.0.sha256 and asset.0.md5, with md5=none when
        // there is no MD5.
        appendField(metadata, "assetCount", Integer.toString(normalized.size()));
        for (int i = 0; i < normalized.size(); i++) {
            GenerationAsset asset = (GenerationAsset) normalized.get(i);
            String prefix = "asset." + i + ".";
            appendField(metadata, prefix + "id", encodeTextHex(asset.id));
            appendField(metadata, prefix + "contentType", encodeTextHex(asset.contentType));
            appendField(metadata, prefix + "size", Long.toString(asset.size));
            appendField(metadata, prefix + "sha256", asset.sha256);
            appendField(metadata, prefix + "md5", asset.md5 == null ? "none" : asset.md5);
        }
        byte[] generationBytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        if (generationBytes.length > MAX_METADATA_SIZE) {
            ErrorHelper.throwWrapped("INVALID_GENERATION", "The generation metadata is too large.");
            return null;
        }
        // The file name is the SHA-256 of the generation id, so the same id always maps to the
        // same file; parseActiveGeneration checks this binding when reading.
        String metadataName = sha256Hex(generationId.getBytes(StandardCharsets.UTF_8)) + ".generation";
        File target = new File(generationsDir, metadataName);
        // The byte comparison makes recommitting identical content a no-op; for example, the same
        // id with one different asset size raises GENERATION_CONFLICT.
        if (target.exists()) {
            if (!MessageDigest.isEqual(readMetadataFile(target), generationBytes)) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("GENERATION_CONFLICT", "A generation id cannot be reused for different metadata.");
                return null;
            }
        } else {
            // The file is written to .next, synced and renamed, so a crash leaves either no
            // .generation file or a complete one; the constructor removes a stray .next.
            File next = new File(generationsDir, target.getName() + ".next");
            writeMetadataFile(next, generationBytes);
            if (!next.renameTo(target)) {
                deleteQuietly(next);
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("GENERATION_WRITE_FAILED", "The generation metadata could not be activated.");
                return null;
            }
        }
        // The pointer pins the generation file by its SHA-256, so any later change to that file
        // makes the pointer invalid.
        String digest = sha256Hex(generationBytes);
        StringBuilder pointer = new StringBuilder();
        appendField(pointer, "format", "1");
        appendField(pointer, "metadata", metadataName);
        appendField(pointer, "sha256", digest);
        byte[] pointerBytes = pointer.toString().getBytes(StandardCharsets.UTF_8);
        // Returns ((generationId, assets), pointerBytes). The pointer is not written here;
        // activateGeneration writes it after the journal.
        return new PlayerConfigStore(new PlayerConfigStore(generationId, normalized), pointerBytes);
    }

    /**
     * Verify that an asset satisfies every bound enforced by the transfer and
     * stage engines.
     */
    public static void validateAsset(GenerationAsset asset) throws MediaStorageException {
        validateTextField(asset.id, "asset id", MAX_TEXT_FIELD_BYTES);
        validateTextField(asset.contentType, "content type", MAX_CONTENT_TYPE_BYTES);
        // Formatting the size and parsing it back reuses parseAssetSize's 0 to 512 GiB bounds
        // check.
        parseAssetSize(Long.toString(asset.size));
        normalizeDigest(asset.sha256, sha256Pattern, "SHA-256");
        // The normalized values are discarded and only validity is checked, so the asset's own
        // strings are the ones that get stored.
        normalizeOptionalDigest(asset.md5, md5Pattern, "legacy MD5");
    }

    /**
     * Continues a resumable transfer at {@code existingBytes}, which must match
     * the durable partial, and activates the object once it is complete.
     */
    public final synchronized GenerationAsset resumeStaging(
        String assetId, String contentType, long size,
        String sha256Hex, long existingBytes, InputStream source
    ) throws MediaStorageException {
        ResourceKey expectations = describeAsset(assetId, contentType, size, sha256Hex);
        if (source == null) {
            throw new IllegalArgumentException("input is required");
        }
        // getResumeOffset runs first and may complete, discard or verify state, so the caller's
        // offset must equal what is durable after that. For example, a caller sending offset 400
        // while the partial holds 350 gets RESUME_OFFSET_MISMATCH.
        if (existingBytes != getResumeOffset(expectations.id, expectations.contentType, expectations.size, expectations.sha256)
                || existingBytes < 0 || existingBytes > expectations.size) {
            throw new MediaStorageException("RESUME_OFFSET_MISMATCH",
                    "The requested media resume offset does not match the durable partial.");
        }
        // The object already exists, or getResumeOffset has just activated it, so the source is
        // not read.
        if (existingBytes == expectations.size) {
            inFlightObjects.add(expectations.sha256);
            return new GenerationAsset(expectations.id, expectations.contentType,
                    expectations.size, expectations.sha256, null);
        }
        PlayerConfigStore paths = resumePaths(expectations.id);
        // A fresh transfer writes the metadata before creating an empty partial. A crash between
        // the two leaves metadata without a partial, which both the constructor and
        // getResumeOffset discard.
        if (existingBytes == 0) {
            cleanupPartial(paths);
            writeMetadataFile((File) paths.preferences, buildAssetMetadata(expectations));
            try {
                if (!((File) paths.context).createNewFile()) {
                    throw new IOException("resume partial already exists");
                }
            } catch (IOException createError) {
                cleanupPartial(paths);
                throw new MediaStorageException("STAGING_FAILED", "The resumable media partial could not be created.", createError);
            }
        }
        // Only the missing bytes plus the safety margin are reserved; for example, 1,000,000
        // expected bytes with 400,000 present reserve 600,000 bytes plus 64 MiB.
        reserveStorage(expectations.size - existingBytes, expectations.sha256);
        try {
            appendResumableStream(source, (File) paths.context, existingBytes, expectations.size);
        } catch (MediaStorageException validation) {
            // Oversized input cannot be resumed, so the transfer starts over. Other failures are
            // wrapped as STAGING_INTERRUPTED and keep the synced partial for the next resume.
            if ("SIZE_MISMATCH".equals(validation.code)) {
                cleanupPartial(paths);
            }
            throw validation;
        } catch (Exception interrupted) {
            throw new MediaStorageException("STAGING_INTERRUPTED",
                    "The resumable media transfer was interrupted and can be resumed.", interrupted);
        }
        // A stream that ended early leaves the partial in place, and the next getResumeOffset
        // returns its length.
        if (((File) paths.context).length() != expectations.size) {
            throw new MediaStorageException("STAGING_INCOMPLETE", "The resumable media transfer ended before the expected size.");
        }
        activateResumedObject(expectations, paths);
        // Added after activation so that reserveStorage keeps the new object until a generation
        // referencing it is activated.
        inFlightObjects.add(expectations.sha256);
        return new GenerationAsset(expectations.id, expectations.contentType,
                expectations.size, expectations.sha256, null);
    }

    /**
     * Number of bytes already durable for a resumable transfer: the full size
     * when the object exists, the partial's length, or 0 after discarding an
     * invalid partial.
     */
    public final synchronized long getResumeOffset(String assetId, String contentType, long expectedSize, String sha256Hex)
            throws MediaStorageException {
        ResourceKey expectations = describeAsset(assetId, contentType, expectedSize, sha256Hex);
        File object = objectFile(expectations.sha256);
        PlayerConfigStore paths = resumePaths(expectations.id);
        File partial = (File) paths.context;
        File metadata = (File) paths.preferences;
        // An existing object takes precedence: it is verified, any partial for the asset id is
        // discarded, and the full size is returned.
        if (object.exists()) {
            verifyObject(object, expectations.size, expectations.sha256, null);
            touchFile(object);
            deleteQuietly(partial);
            deleteQuietly(metadata);
            return expectations.size;
        }
        // If neither file is present, the transfer starts fresh. If only one is present, or either
        // is not a regular file, both are discarded below.
        if (!partial.exists() && !metadata.exists()) {
            return 0;
        }
        if (!partial.isFile() || !metadata.isFile()) {
            cleanupPartial(paths);
            return 0;
        }
        ResourceKey journal;
        try {
            journal = parseAssetMetadata(readMetadataFile(metadata));
        } catch (MediaStorageException invalid) {
            cleanupPartial(paths);
            return 0;
        }
        // The stored descriptor must equal the requested one, so a partial left by a transfer of
        // different content under the same asset id is discarded rather than appended to.
        if (!expectations.equals(journal)
                || partial.length() < 0
                || partial.length() > expectations.size) {
            cleanupPartial(paths);
            return 0;
        }
        // A complete partial is activated now; for example, a 1,000-byte asset whose partial holds
        // 1,000 bytes reports 1,000, and the caller sends nothing more.
        if (partial.length() == expectations.size) {
            activateResumedObject(expectations, paths);
            return expectations.size;
        }
        return partial.length();
    }

    /**
     * Reads, verifies and caches the active generation; returns {@code null}
     * when no generation is active.
     */
    public final synchronized PlayerConfigStore getActivePointer() throws MediaStorageException {
        File pointer = activePointerFile;
        if (!pointer.exists()) {
            cachedActivePointer = null;
            cachedAssetIndex = Collections.emptyMap();
            cachedPointerDigest = null;
            return null;
        }
        // Unlike peekActivePointer, this always re-parses, re-verifying the generation file and
        // every object, and then refreshes the cache.
        byte[] bytes = readMetadataFile(pointer);
        PlayerConfigStore active = parseActiveGeneration(bytes);
        cacheActivePointer(bytes, active);
        return active;
    }

    /**
     * Parse an active pointer into the {@code generationId} + asset list pair,
     * verifying the generation metadata file and every referenced object.
     */
    public final PlayerConfigStore parseActiveGeneration(byte[] pointerPayload) throws MediaStorageException {
        // Pointer format: format=1, metadata=<name>.generation and sha256=<digest of that file>.
        // The fields are read before the key set is checked, so a missing field is reported as
        // incomplete metadata.
        HashMap pointerMetadata = parseMetadata(pointerPayload);
        checkMetadataVersion(pointerMetadata);
        String metadataName = requireField(pointerMetadata, "metadata");
        String metadataDigest = normalizeDigest(requireField(pointerMetadata, "sha256"), sha256Pattern, "active metadata SHA-256");
        checkMetadataKeys(pointerMetadata, new HashSet<>(Arrays.asList("format", "metadata", "sha256")));
        // The name must be exactly 64 hex characters plus .generation, so it cannot contain path
        // separators and the lookup stays inside generationsDir.
        if (!generationPattern.matcher(metadataName).matches()) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The active metadata filename is invalid.");
            return null;
        }
        byte[] generationPayload = readMetadataFile(new File(generationsDir, metadataName));
        // Binds the pointer to one exact version of the generation file.
        if (!digestEquals(metadataDigest, sha256Hex(generationPayload))) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The active generation metadata digest does not match.");
            return null;
        }
        HashMap entries = parseMetadata(generationPayload);
        checkMetadataVersion(entries);
        String generationId = decodeTextField(requireField(entries, "generation"), "generation id", MAX_TEXT_FIELD_BYTES);
        String encodedCount = requireField(entries, "assetCount");
        int assetCount;
        try {
            // parseInt rejects non-numeric text, and the 0 to 10,000 range then bounds the loop
            // and the list below.
            assetCount = Integer.parseInt(encodedCount);
            if (assetCount < 0 || assetCount > MAX_GENERATION_ASSETS) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException invalid) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The durable media asset count is invalid.");
            return null;
        }
        HashSet expectedKeys = new HashSet(Arrays.asList("format", "generation", "assetCount"));
        ArrayList assets = new ArrayList(assetCount);
        HashSet assetIds = new HashSet();
        for (int assetIndex = 0; assetIndex < assetCount; assetIndex++) {
            String prefix = "asset." + assetIndex + ".";
            // The expected keys grow with each index, so after the loop the set holds exactly 3 +
            // 5 × assetCount names. For example, assetCount=2 allows asset.0.* and asset.1.* and
            // rejects a stray asset.2.id.
            expectedKeys.addAll(Arrays.asList(prefix + "id", prefix + "contentType", prefix + "size",
                    prefix + "sha256", prefix + "md5"));
            String id = decodeTextField(requireField(entries, prefix + "id"), "asset id", MAX_TEXT_FIELD_BYTES);
            String contentType = decodeTextField(requireField(entries, prefix + "contentType"), "content type", MAX_CONTENT_TYPE_BYTES);
            long size = parseAssetSize(requireField(entries, prefix + "size"));
            String sha256 = normalizeDigest(requireField(entries, prefix + "sha256"), sha256Pattern, "SHA-256");
            String rawMd5 = requireField(entries, prefix + "md5");
            // "none" is the written form of an absent MD5; any other value must be a valid MD5.
            String md5 = "none".equals(rawMd5) ? null : normalizeDigest(rawMd5, md5Pattern, "legacy MD5");
            if (!assetIds.add(id)) {
                //noinspection DataFlowIssue -- throwWrapped never returns
                ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The active generation contains duplicate asset ids.");
                return null;
            }
            assets.add(new GenerationAsset(id, contentType, size, sha256, md5));
        }
        checkMetadataKeys(entries, expectedKeys);
        PlayerConfigStore generation = new PlayerConfigStore(generationId, assets);
        // The file name must be the SHA-256 of the decoded generation id, so a generation file
        // stored under another id's name is rejected.
        if (!metadataName.equals(sha256Hex(generationId.getBytes(StandardCharsets.UTF_8)) + ".generation")) {
            //noinspection DataFlowIssue -- throwWrapped never returns
            ErrorHelper.throwWrapped("ACTIVE_STATE_INVALID", "The active generation identity does not match its metadata file.");
            return null;
        }
        // Every object is hashed in full, so each uncached read of the pointer reads all active
        // media; peekActivePointer's cache avoids repeating this.
        for (GenerationAsset asset : (List<GenerationAsset>) generation.preferences) {
            verifyObject(objectFile(asset.sha256), asset.size, asset.sha256, asset.md5);
        }
        return generation;
    }

    /**
     * Streams new media into a partial, verifies its digests and moves it into
     * the object store. An existing identical object is verified and kept.
     */
    public final synchronized GenerationAsset stageNewMedia(
        String assetId, String contentType, long size,
        String sha256Hex, String md5Hex, InputStream source
    ) throws MediaStorageException {
        validateExpectations(assetId, contentType, size, sha256Hex, md5Hex);
        validateTextField(assetId, "asset id", MAX_TEXT_FIELD_BYTES);
        validateTextField(contentType, "content type", MAX_CONTENT_TYPE_BYTES);
        if (size < 0 || size > MAX_OBJECT_SIZE) {
            throw new MediaStorageException("INVALID_EXPECTATION", "The expected media size is invalid.");
        }
        String expectedSha256 = normalizeOptionalDigest(sha256Hex, sha256Pattern, "SHA-256");
        String expectedMd5 = normalizeOptionalDigest(md5Hex, md5Pattern, "legacy MD5");
        if (expectedSha256 == null && expectedMd5 == null) {
            throw new MediaStorageException("INVALID_EXPECTATION", "At least one expected media digest is required.");
        }
        if (source == null) {
            throw new IllegalArgumentException("input is required");
        }
        // Space for the whole object plus the margin is reserved before reading. When only MD5 is
        // known the protected digest is null, which matches no object name.
        reserveStorage(size, expectedSha256);

        // Single-pass partials are named <hash of asset id>.part, distinct from resume partials,
        // and any earlier one is removed first. The constructor deletes these on startup because
        // they cannot be resumed.
        File partial = new File(partialsDir, sha256Hex(assetId.getBytes(StandardCharsets.UTF_8)) + ".part");
        deleteOrFail(partial, "PARTIAL_CLEANUP_FAILED");
        StringPair staged;
        try {
            staged = stageStream(source, partial, size);
        } catch (MediaStorageException validation) {
            // Size errors keep their code; any other failure, such as an I/O error from the
            // source, becomes STAGING_FAILED. In both cases the partial is removed.
            deleteQuietly(partial);
            throw validation;
        } catch (Exception staging) {
            deleteQuietly(partial);
            throw new MediaStorageException("STAGING_FAILED", "The media partial could not be staged.", staging);
        }
        // The digests are checked after the copy; a mismatch on either one removes the partial.
        if (expectedSha256 != null && !digestEquals(expectedSha256, staged.first)) {
            deleteQuietly(partial);
            throw new MediaStorageException("SHA256_MISMATCH", "The staged media SHA-256 digest does not match.");
        }
        if (expectedMd5 != null && !digestEquals(expectedMd5, staged.second)) {
            deleteQuietly(partial);
            throw new MediaStorageException("LEGACY_MD5_MISMATCH", "The staged media legacy MD5 digest does not match.");
        }
        // The object is named by the computed SHA-256, so an MD5-only request is still stored by
        // content address.
        File object = objectFile(staged.first);
        // An identical object already exists: it is verified, and the partial is removed whether
        // or not verification passes.
        if (object.exists()) {
            try {
                verifyObject(object, size, staged.first, expectedMd5);
            } finally {
                deleteQuietly(partial);
            }
        } else if (!partial.renameTo(object)) {
            deleteQuietly(partial);
            throw new MediaStorageException("OBJECT_ACTIVATION_FAILED", "The verified media object could not be activated.");
        }
        touchFile(object);
        inFlightObjects.add(staged.first);
        // The returned asset carries the computed SHA-256 and the expected MD5 (null when none was
        // given), in the form commitGeneration takes.
        return new GenerationAsset(assetId, contentType, size, staged.first, expectedMd5);
    }

    /**
     * Commits a generation and makes it active, journalling the previous
     * pointer so the activation can be confirmed or rolled back.
     */
    public final synchronized PlayerConfigStore activateGeneration(String generationId, ArrayList assets)
            throws MediaStorageException {
        // Only one activation can be pending at a time; its journal must be confirmed or rolled
        // back before the next activation.
        if (activationJournalFile.exists()) {
            throw new MediaStorageException("ACTIVATION_PENDING",
                    "The previous durable media activation must be confirmed or rolled back first.");
        }
        PlayerConfigStore active = getActivePointer();
        // The raw pointer bytes are kept so they can be journalled and compared byte for byte
        // below.
        byte[] activePointerBytes = active == null ? null : readMetadataFile(activePointerFile);
        PlayerConfigStore committed = commitGeneration(generationId, assets);
        PlayerConfigStore generation = (PlayerConfigStore) committed.context;
        byte[] pointerBytes = (byte[]) committed.preferences;
        // Re-activating the generation already active, with identical pointer bytes, writes no
        // journal and returns the current state.
        if (active != null && ((String) active.context).equals((String) generation.context)
                && MessageDigest.isEqual(activePointerBytes, pointerBytes)) {
            inFlightObjects.clear();
            return active;
        }
        byte[] journalBytes = buildActivationJournal(activePointerBytes, (String) generation.context,
                active != null ? (String) active.context : null);
        // The journal is installed before the pointer changes. If the process stops after this
        // rename but before the swap, recovery finds the previous generation still active and
        // drops the journal.
        writeMetadataFile(activationJournalNextFile, journalBytes);
        if (!activationJournalNextFile.renameTo(activationJournalFile)) {
            deleteQuietly(activationJournalNextFile);
            throw new MediaStorageException("ACTIVATION_JOURNAL_FAILED",
                    "The durable media activation journal could not be installed.");
        }
        try {
            // inFlightObjects is cleared only after the swap, because the objects are then
            // referenced by the new pointer.
            replaceActivePointer(pointerBytes);
            inFlightObjects.clear();
            return generation;
        } catch (MediaStorageException failure) {
            // If the swap fails, the journal is removed so that no activation appears pending; a
            // cleanup failure is attached to the original error.
            try {
                deleteOrFail(activationJournalFile, "ACTIVATION_JOURNAL_FAILED");
            } catch (MediaStorageException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    /** Confirms a pending activation by dropping its journal. */
    public final synchronized PlayerConfigStore confirmActivation(String generationId) throws MediaStorageException {
        BinaryPayload pending = requirePendingActivation(generationId);
        PlayerConfigStore active = getActivePointer();
        // The pending generation must actually be active, so a journal from a swap that never
        // happened cannot be confirmed.
        if (active == null || !((String) active.context).equals(pending.name)) {
            throw new MediaStorageException("ACTIVATION_STATE_INVALID",
                    "The pending durable media generation is not active.");
        }
        // Dropping the journal leaves the previous generation's objects unreferenced, so
        // reserveStorage may now evict them.
        deleteOrFail(activationJournalFile, "ACTIVATION_JOURNAL_FAILED");
        cachedActivePointer = null;
        cachedAssetIndex = Collections.emptyMap();
        cachedPointerDigest = null;
        clearActiveCache();
        return active;
    }

    /** Rolls a pending activation back to the journalled previous pointer. */
    public final synchronized PlayerConfigStore rollbackActivation(String generationId) throws MediaStorageException {
        BinaryPayload pending = requirePendingActivation(generationId);
        PlayerConfigStore active = getActivePointer();
        if (active == null || !((String) active.context).equals(pending.name)) {
            // If the previous generation is already active, or none existed for a first
            // activation, only the journal is dropped; for example, journal B with previous A
            // while A is active.
            if (active != null ? ((String) active.context).equals(pending.mimeType) : pending.mimeType == null) {
                deleteOrFail(activationJournalFile, "ACTIVATION_JOURNAL_FAILED");
                return getActivePointer();
            }
            throw new MediaStorageException("ACTIVATION_STATE_INVALID",
                    "The active durable media generation does not match the activation journal.");
        }
        byte[] previousPointer = (byte[]) pending.bytes;
        // Rolling back a first activation removes the pointer, leaving no active generation.
        if (previousPointer == null) {
            deleteOrFail(activePointerFile, "ACTIVATION_ROLLBACK_FAILED");
            cachedActivePointer = null;
            cachedAssetIndex = Collections.emptyMap();
            cachedPointerDigest = null;
            clearActiveCache();
        } else {
            replaceActivePointer(previousPointer);
        }
        // The journal is deleted only after the pointer is restored. A crash between the two is
        // finished by recovery, which drops a journal whose previous generation is active.
        deleteOrFail(activationJournalFile, "ACTIVATION_JOURNAL_FAILED");
        return getActivePointer();
    }

    /** Releases staged objects, deleting those no longer referenced anywhere. */
    public final synchronized void releaseStagedMedia(ArrayList assets) throws MediaStorageException {
        if (assets.size() > MAX_GENERATION_ASSETS) {
            throw new MediaStorageException("INVALID_GENERATION", "A bounded staged media list is required.");
        }
        // References are collected once, before the loop, from the active pointer and any pending
        // journal.
        HashSet referenced = collectReferencedDigests();
        for (Object candidate : assets) {
            GenerationAsset asset = (GenerationAsset) candidate;
            if (asset == null) {
                throw new MediaStorageException("INVALID_GENERATION", "The staged media list is invalid.");
            }
            validateAsset(asset);
            // An object is deleted only when this call removed its digest from inFlightObjects and
            // no generation on disk references it. Digests this instance never staged, or that an
            // activation has already cleared, are left alone.
            if (!inFlightObjects.remove(asset.sha256) || referenced.contains(asset.sha256)
                    || inFlightObjects.contains(asset.sha256)) {
                continue;
            }
            deleteOrFail(objectFile(asset.sha256), "STAGING_CLEANUP_FAILED");
        }
    }

    /**
     * Prove that the transfer plus the fixed safety margin fits before a writer
     * opens a new object, evicting the least recently used unreferenced objects
     * if needed.
     */
    public final void reserveStorage(long objectBytes, String protectedDigest) throws MediaStorageException {
        // Adds the 64 MiB margin without overflow; for example, 100 MiB needs 164 MiB free, while
        // a value near Long.MAX_VALUE saturates to Long.MAX_VALUE.
        long required = objectBytes > Long.MAX_VALUE - STORAGE_SAFETY_MARGIN
                ? Long.MAX_VALUE
                : objectBytes + STORAGE_SAFETY_MARGIN;
        if (availableBytes() >= required) {
            return;
        }
        // The protected set covers the objects of the active and rollback generations, every
        // in-flight digest and the digest being written.
        HashSet referenced = collectReferencedDigests();
        referenced.addAll(inFlightObjects);
        referenced.add(protectedDigest);
        File[] objects = objectsDir.listFiles();
        if (objects == null) {
            ErrorHelper.throwWrapped("STORAGE_UNAVAILABLE", "The media object directory cannot be inspected.");
            return;
        }
        ArrayList evictable = new ArrayList();
        for (File object : objects) {
            String objectName = object.getName();
            // Only regular files with an object name are candidates; the first 64 characters of
            // such a name are its SHA-256.
            if (object.isFile()
                    && mediaPattern.matcher(objectName).matches()
                    && !referenced.contains(objectName.substring(0, 64))) {
                evictable.add(object);
            }
        }
        // Candidates are deleted one at a time in the order FileRecencyComparator gives, stopping
        // as soon as enough space is free.
        Collections.sort(evictable, new FileRecencyComparator());
        for (Object candidateObject : evictable) {
            deleteOrFail((File) candidateObject, "STORAGE_GC_FAILED");
            if (availableBytes() >= required) {
                return;
            }
        }
        // This point is reached when every candidate has been deleted and space is still short.
        if (availableBytes() < required) {
            ErrorHelper.throwWrapped("STORAGE_QUOTA_INSUFFICIENT",
                    "The durable media store cannot reserve the transfer plus its safety margin.");
        }
    }

}
