/*
 * Copies a game's file set into a destination directory from one of two sources: an Android
 * Storage Access Framework document tree, or a zip pack read through a FileChannel by a
 * hand-written central-directory parser. Both paths find the game root by its three main files and
 * list the files under it, dropping redistributable folders and leftover .part files. They put
 * bin/ first, check free space with a 500 MiB margin, then copy each file through a .part temp
 * file that is renamed into place. Files already present at the exact size count as done and are
 * skipped, so a rerun resumes. The counters total, done, t0 and lastUi are instance state shared
 * by both paths, so one instance runs one import at a time, while cancel() may come from another
 * thread.
 */
package ch.plum.wdrecomp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Imports the Watch_Dogs game files into the data dir, either from a picked SAF document tree or
 * from a zip pack. Files that already exist with the expected size are skipped, so an interrupted
 * import can be resumed.
 */
final class GameImporter {
    /**
     * Root-relative paths with '/' separators of the three files that mark a complete install;
     * every check against them ignores letter case.
     */
    static final String MAIN_EXE = "bin/watch_dogs.exe";
    static final String MAIN_DLL = "bin/Disrupt_b64.dll";
    static final String MAIN_DAT = "data_win64/common.dat";
    /** Shared folder searched for packs; only Watch_Dogs-named zips are accepted there. */
    static final File HUB_FALLBACK = new File("/sdcard/recomp");

    /**
     * Receives the current file name, bytes done and total for the whole import, and bytes per
     * second, from the importing thread.
     */
    interface Progress {
        void update(String file, long done, long total, long bps);
    }

    /**
     * Outcome of an import; message holds a localized string on success as well as on failure.
     */
    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /** one zip entry. name: relative path with '/' */
    private static final class ZEntry {
        String name;
        int method; // 0: store, 8: deflate
        /**
         * Bytes of entry data after the local header; it bounds the raw entry stream so reading
         * stops at the entry's end.
         */
        long compSize;
        /**
         * Uncompressed size, compared with an existing file's length to decide whether that file
         * is already complete.
         */
        long size;
        long localOff; // offset of the local header
    }

    /**
     * The path is lowercased and backslashes become '/', so 'DirectX\x.cab' is skipped like
     * 'directx/x.cab'. Only top-level prefixes match, so 'bin/redist/a' is kept. Directory callers
     * append '/', which lets a top-level folder named 'redist' match.
     */
    static boolean skipped(String rel) {
        rel = rel.toLowerCase(java.util.Locale.ROOT).replace('\\', '/');
        return rel.startsWith("_commonredist/")
                || rel.startsWith("directx/")
                || rel.startsWith("dotnet/")
                || rel.startsWith("redist/")
                || rel.endsWith(".part")
                || rel.equals("installscript.vdf");
    }

    private final Context ctx;
    private final ContentResolver cr;
    private final File dest;
    private final Progress progress;
    /**
     * 2 MiB copy buffer (2 << 20) shared by every copy(), so copies must not overlap on one
     * instance.
     */
    private final byte[] buf = new byte[2 << 20];
    /**
     * Volatile so a cancel() from another thread is seen by the import loops. It is never reset,
     * so once set, every later import on this instance stops at its first check.
     */
    private volatile boolean cancelled;
    /**
     * total is the byte sum of all files chosen for the current import; done counts bytes
     * accounted so far, including skipped files.
     */
    private long total;
    private long done;
    /**
     * t0 is the copy start in nanoseconds; lastUi is when progress was last reported.
     */
    private long t0, lastUi;

    GameImporter(Context ctx, File destRoot, Progress p) {
        // Keeps the application context so the importer does not hold an activity.
        this.ctx = ctx.getApplicationContext();
        this.cr = this.ctx.getContentResolver();
        this.dest = destRoot;
        this.progress = p;
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * Tries the exact name first, then scans the listing for a case-insensitive match and returns
     * the first one in listing order. Returns null when dir is null, not a directory or cannot be
     * listed.
     */
    private static File findChildCI(File dir, String name) {
        if (dir == null || !dir.isDirectory()) return null;
        File f = new File(dir, name);
        if (f.exists()) return f;
        // fall back to a case-insensitive name match
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids)
            if (k.getName().equalsIgnoreCase(name)) return k;
        return null;
    }

    /**
     * Resolves rel one segment at a time, so 'bin/watch_dogs.exe' also finds 'BIN/Watch_Dogs.EXE'.
     * Returns true only if the last match is a regular file.
     */
    private static boolean hasRelFileCI(File root, String rel) {
        File f = root;
        for (String part : rel.split("/")) {
            f = findChildCI(f, part);
            if (f == null) return false;
        }
        return f.isFile();
    }

    static boolean installed(File root) {
        return hasRelFileCI(root, MAIN_EXE)
                && hasRelFileCI(root, MAIN_DLL)
                && hasRelFileCI(root, MAIN_DAT);
    }

    /** Free space available at dir, or 0 on error. */
    static long freeBytes(File dir) {
        try {
            // mkdirs first so StatFs gets an existing path. Any failure yields 0, which makes both
            // space checks refuse, since need > 0 - 500 MiB holds for any need.
            dir.mkdirs();
            return new android.os.StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private Cursor children(Uri tree, String docId) {
        // The projection order fixes the column indexes every caller uses: 0 id, 1 display name, 2
        // MIME type, 3 size. The result may be null.
        return cr.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
                new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE
                },
                null, null, null);
    }

    /**
     * True if parentId directly holds a non-directory whose display name equals name, ignoring
     * case.
     */
    private boolean dirHasFileCI(Uri tree, String parentId, String name) {
        try (Cursor c = children(tree, parentId)) {
            if (c == null) return false;
            while (c.moveToNext()) {
                String n = c.getString(1);
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))
                        && n != null
                        && n.equalsIgnoreCase(name)) return true;
            }
        }
        return false;
    }

    /** Searches the picked tree (up to two levels down) for the dir holding the main game files. */
    private String findRoot(Uri tree, String docId, int depth) {
        // Collects subdirectory ids while noting the bin and data_win64 children; if several match
        // case-insensitively, the last one seen wins.
        List<String> sub = new ArrayList<>();
        String bin = null, data = null;
        try (Cursor c = children(tree, docId)) {
            if (c == null) return null;
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1);
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))
                        || name == null) continue;
                if ("bin".equalsIgnoreCase(name)) bin = id;
                else if ("data_win64".equalsIgnoreCase(name)) data = id;
                sub.add(id);
            }
        }
        if (bin != null
                && data != null
                && dirHasFileCI(tree, bin, "watch_dogs.exe")
                && dirHasFileCI(tree, bin, "Disrupt_b64.dll")
                && dirHasFileCI(tree, data, "common.dat")) return docId;
        // Depth starts at 0, so the picked folder and two levels below it are tested. The search
        // is depth-first and returns the first hit in cursor order.
        if (depth >= 2) return null;
        for (String id : sub) {
            String r = findRoot(tree, id, depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Appends every non-skipped file under docId with its '/'-joined path from the game root, e.g.
     * 'data_win64/common.dat'. Subfolders are recursed only after the cursor closes, so at most
     * one cursor is open at a time.
     */
    private void list(Uri tree, String docId, String rel, List<Doc> out) {
        List<String[]> sub = new ArrayList<>();
        try (Cursor c = children(tree, docId)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                String r = rel + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (!skipped(r + "/")) sub.add(new String[] {id, r + "/"});
                } else if (!skipped(r)) {
                    Doc d = new Doc();
                    d.id = id;
                    d.rel = r;
                    // A missing size counts as 0: it adds nothing to total, and an existing empty
                    // file at that path counts as complete.
                    d.size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(d);
                }
            }
        }
        for (String[] s : sub) list(tree, s[0], s[1], out);
    }

    private static final class Doc {
        String id, rel;
        long size;
    }

    /** Sort key: files under bin/ come first, everything else after. */
    private static int order(String rel) {
        // List.sort is stable, so listing order is kept within the bin/ group and within the rest.
        return !rel.toLowerCase(java.util.Locale.ROOT).startsWith("bin/") ? 1 : 0;
    }

    Result importTree(Uri tree) {
        try {
            // If no tested level holds all three main files, nothing is listed or copied.
            String rootId = findRoot(tree, DocumentsContract.getTreeDocumentId(tree), 0);
            if (rootId == null)
                return new Result(false, ctx.getString(R.string.imp_missing_files));
            List<Doc> docs = new ArrayList<>();
            list(tree, rootId, "", docs);
            docs.sort((a, b) -> Integer.compare(order(a.rel), order(b.rel)));

            total = 0;
            long need = 0;
            // need counts only files that will really be copied: with 40 GB listed and 30 GB
            // already present at matching sizes, need is 10 GB.
            for (Doc d : docs) {
                total += d.size;
                File ex = new File(dest, d.rel);
                if (!ex.isFile() || ex.length() != d.size) need += d.size;
            }
            long free = freeBytes(dest);
            // 500 << 20 bytes (about 0.52 GB) must stay free after copying. With 10 GB needed and
            // 10.3 GB free, 10.3 - 0.52 = 9.78 GB < 10 GB, so the import is refused. Messages show
            // GB as 1e9 bytes.
            if (need > free - (500 << 20))
                return new Result(
                        false,
                        ctx.getString(
                                R.string.imp_low_space, need / 1e9, freeBytes(dest) / 1e9));

            t0 = System.nanoTime();
            done = 0;
            for (Doc d : docs) {
                // Cancellation is checked here between files and inside copy() between buffers.
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_cancelled));
                File out = new File(dest, d.rel);
                if (out.isFile() && out.length() == d.size) {
                    done += d.size; // resume: exact-size files count as done
                    tick(d.rel);
                    continue;
                }
                Uri u = DocumentsContract.buildDocumentUriUsingTree(tree, d.id);
                try (InputStream in = cr.openInputStream(u)) {
                    copy(in, out, d.rel);
                }
            }
            return new Result(
                    true, ctx.getString(R.string.imp_done, docs.size(), total / 1e9));
        } catch (Exception e) {
            return new Result(
                    false, ctx.getString(R.string.imp_failed, String.valueOf(e.getMessage())));
        }
    }

    /** The first readable *.zip in any candidate dir; in HUB_FALLBACK only names that look like a
     * Watch_Dogs pack are accepted. */
    static File findPack(List<File> dirs) {
        // Dirs are tried in the given order and files in listFiles order, which is unsorted, so
        // among several matching zips the first listed wins. Null or unlistable dirs are passed
        // over.
        for (File dir : dirs) {
            File[] kids = dir == null ? null : dir.listFiles();
            if (kids == null) continue;
            for (File f : kids) {
                String name = f.getName().toLowerCase(java.util.Locale.ROOT);
                // Outside HUB_FALLBACK any readable .zip qualifies. Inside it, the lowercased name
                // must also start with a listed prefix, so 'wd_full.zip' passes and 'game.zip'
                // does not.
                if (f.isFile()
                        && f.canRead()
                        && name.endsWith(".zip")
                        && (!dir.equals(HUB_FALLBACK)
                                || name.startsWith("wd")
                                || name.startsWith("watch_dogs")
                                || name.startsWith("watch-dogs")
                                || name.startsWith("watchdogs"))) return f;
            }
        }
        return null;
    }

    /**
     * Positional reads leave the channel position alone, so off is advanced by hand until bb is
     * full. Reaching end of file first throws.
     */
    private void readFully(FileChannel ch, long off, ByteBuffer bb) throws IOException {
        while (bb.hasRemaining()) {
            int n = ch.read(bb, off);
            if (n < 0) throw new IOException(ctx.getString(R.string.imp_zip_eof));
            off += n;
        }
    }

    /** Central-directory reader with zip64 support (no java.util.zip.ZipFile); directory entries,
     * unsafe paths and skipped files are left out. */
    private List<ZEntry> readZipCentralDir(FileChannel ch) throws IOException {
        long fsize = ch.size();
        if (fsize < 22) throw new IOException(ctx.getString(R.string.imp_zip_too_small));
        // The end-of-central-directory record is 22 bytes plus a comment of at most 0xFFFF bytes,
        // so it lies in the last 22 + 65535 bytes. That tail is read once and scanned.
        int tail = (int) Math.min(fsize, 22 + 0xFFFF);
        ByteBuffer b =
                ByteBuffer.allocate(tail).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        readFully(ch, fsize - tail, b);
        int eocd = -1;
        // Scanning backwards from the last possible start picks the record nearest the end of the
        // file.
        for (int i = tail - 22; i >= 0; i--) {
            if (b.getInt(i) == 0x06054b50) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) throw new IOException(ctx.getString(R.string.imp_zip_no_cd));
        // Record offsets 10, 12 and 16 hold the entry count, directory size and directory offset;
        // all are unsigned, hence the masks.
        long entries = b.getShort(eocd + 10) & 0xFFFFL, cdSize = b.getInt(eocd + 12) & 0xFFFFFFFFL,
                cdOff = b.getInt(eocd + 16) & 0xFFFFFFFFL;
        // abs is the record's absolute offset; a zip64 locator, if present, is the 20 bytes just
        // before it.
        long abs = fsize - tail + eocd;
        if (abs >= 20) { // zip64 end-of-cd locator -> record
            ByteBuffer loc =
                    ByteBuffer.allocate(20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            readFully(ch, abs - 20, loc);
            if (loc.getInt(0) == 0x07064b50) {
                // Locator offset 8 gives the zip64 record's position. That record's count, size
                // and offset at 32, 40 and 48 replace the narrow values.
                long z64 = loc.getLong(8);
                ByteBuffer rec =
                        ByteBuffer.allocate(56)
                                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                readFully(ch, z64, rec);
                if (rec.getInt(0) != 0x06064b50)
                    throw new IOException(ctx.getString(R.string.imp_zip_bad_z64));
                entries = rec.getLong(32);
                cdSize = rec.getLong(40);
                cdOff = rec.getLong(48);
            }
        }
        // The whole directory is loaded into memory, so it is capped at 64 MiB (64 << 20); a zero
        // or negative size is rejected too.
        if (cdSize <= 0 || cdSize > (64 << 20))
            throw new IOException(ctx.getString(R.string.imp_zip_cd_too_large, cdSize));
        ByteBuffer cd =
                ByteBuffer.allocate((int) cdSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        readFully(ch, cdOff, cd);
        // The initial capacity is capped at 4096 so a huge declared count does not preallocate;
        // the list still grows past it.
        List<ZEntry> out = new ArrayList<>((int) Math.min(entries, 4096));
        int p = 0;
        for (long i = 0; i < entries; i++) {
            // Stops quietly if the declared count runs past the directory bytes.
            if (p + 46 > cd.capacity()) break;
            if (cd.getInt(p) != 0x02014b50)
                throw new IOException(ctx.getString(R.string.imp_zip_bad_entry, p));
            // Central header fields: method at 10, sizes at 20 and 24, name, extra and comment
            // lengths at 28, 30 and 32, local header offset at 42, name from 46.
            int method = cd.getShort(p + 10) & 0xFFFF;
            long compSize = cd.getInt(p + 20) & 0xFFFFFFFFL, size = cd.getInt(p + 24) & 0xFFFFFFFFL;
            int nlen = cd.getShort(p + 28) & 0xFFFF, xlen = cd.getShort(p + 30) & 0xFFFF,
                    clen = cd.getShort(p + 32) & 0xFFFF, loff = cd.getInt(p + 42);
            byte[] nb = new byte[nlen];
            ((Buffer) cd).position(p + 46);
            cd.get(nb);
            // Names are decoded as UTF-8 without checking the entry flags.
            String name = new String(nb, StandardCharsets.UTF_8);
            // zip64 extra: only the values that read as 0xFFFFFFFF sentinels, in spec order
            int xp = p + 46 + nlen, xend = xp + xlen;
            long loff64 = loff & 0xFFFFFFFFL;
            // Walks id/length blocks; id 1 is zip64. If only the offset is saturated, the block
            // holds a single long, and it goes to loff64 rather than size.
            for (int q = xp; q + 4 <= xend; ) {
                int id = cd.getShort(q) & 0xFFFF, dlen = cd.getShort(q + 2) & 0xFFFF;
                // A block whose length overruns the extra area is not read; stepping past it then
                // ends the loop.
                if (id == 1 && q + 4 + dlen <= xend) {
                    int v = q + 4;
                    if (size == 0xFFFFFFFFL && v + 8 <= q + 4 + dlen) {
                        size = cd.getLong(v);
                        v += 8;
                    }
                    if (compSize == 0xFFFFFFFFL && v + 8 <= q + 4 + dlen) {
                        compSize = cd.getLong(v);
                        v += 8;
                    }
                    if (loff64 == 0xFFFFFFFFL && v + 8 <= q + 4 + dlen) loff64 = cd.getLong(v);
                }
                q += 4 + dlen;
            }
            // p moves past the whole header, comment included, before any filtering, so dropped
            // entries do not break the walk.
            p += 46 + nlen + xlen + clen;
            // Drops directories, absolute paths, skipped files and any name containing '..',
            // including one like 'a..b.txt'.
            if (name.endsWith("/")
                    || name.contains("..")
                    || name.startsWith("/")
                    || skipped(name)) continue;
            ZEntry e = new ZEntry();
            e.name = name;
            e.method = method;
            e.compSize = compSize;
            e.size = size;
            e.localOff = loff64;
            out.add(e);
        }
        return out;
    }

    /** Opens an entry's data: the stored slice or an inflater stream over it. */
    private InputStream openEntryStream(FileChannel ch, ZEntry e) throws IOException {
        // The local header is read again because its name and extra lengths at 26 and 28 can
        // differ from the central copy, and the data starts right after them.
        ByteBuffer lh = ByteBuffer.allocate(30).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        readFully(ch, e.localOff, lh);
        if (lh.getInt(0) != 0x04034b50)
            throw new IOException(ctx.getString(R.string.imp_zip_bad_local, e.name));
        int nlen = lh.getShort(26) & 0xFFFF, xlen = lh.getShort(28) & 0xFFFF;
        long start = e.localOff + 30 + nlen + xlen;
        // Reads positionally from start and never past compSize bytes, so it cannot spill into the
        // next entry and leaves the shared channel position untouched.
        InputStream raw =
                new InputStream() {
                    long pos = start;
                    long rem = e.compSize;

                    @Override
                    public int read() throws IOException {
                        byte[] b = new byte[1];
                        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                    }

                    @Override
                    public int read(byte[] out, int off, int len) throws IOException {
                        if (len == 0) return 0;
                        if (rem <= 0) return -1;
                        // len is clamped to rem before the int cast, so the cast cannot overflow.
                        int n = ch.read(ByteBuffer.wrap(out, off, (int) Math.min(len, rem)), pos);
                        if (n < 0) return -1;
                        pos += n;
                        rem -= n;
                        return n;
                    }
                };
        if (e.method == 0) return raw;
        if (e.method == 8) {
            // nowrap is true because zip deflate data has no zlib header or checksum; 1 << 16 is
            // the inflater's input buffer size.
            Inflater inf = new Inflater(true);
            // InflaterInputStream does not end an Inflater supplied by the caller, so close() ends
            // it to free its native memory.
            return new InflaterInputStream(raw, inf, 1 << 16) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        inf.end();
                    }
                }
            };
        }
        throw new IOException(ctx.getString(R.string.imp_zip_bad_method, e.method, e.name));
    }

    Result extractPack(File zip, Runnable jitConfig) {
        // The channel belongs to the stream and closes with it once extraction returns; failing to
        // open reports imp_extract_failed.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(zip)) {
            return extractPack(fis.getChannel(), jitConfig);
        } catch (Exception e) {
            return new Result(
                    false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
    }

    /** Extracts a game pack from an open zip channel into dest. */
    Result extractPack(FileChannel ch, Runnable jitConfig) {
        try {
            List<ZEntry> entries = readZipCentralDir(ch);
            // the game root is the folder prefix in front of bin/watch_dogs.exe
            String root = "";
            for (ZEntry e : entries) {
                String nn = e.name.replace('\\', '/');
                // MAIN_EXE is all lowercase, so the lowercased name matches any case. It must sit
                // at the start or after '/': 'WD/Bin/watch_dogs.exe' gives root 'WD/', while
                // 'xbin/watch_dogs.exe' is not matched.
                int idx = nn.toLowerCase(java.util.Locale.ROOT).indexOf(MAIN_EXE);
                if (idx >= 0 && (idx == 0 || nn.charAt(idx - 1) == '/')) {
                    root = nn.substring(0, idx);
                    break;
                }
            }
            // keep only entries under the game root, renamed relative to it
            List<ZEntry> kept = new ArrayList<>();
            boolean hasExe = false, hasDll = false, hasDat = false;
            // The prefix test is case-sensitive, and names are rewritten in place to be
            // root-relative. With an empty root every entry is kept under its own name.
            for (ZEntry e : entries) {
                String nn = e.name.replace('\\', '/');
                if (!root.isEmpty()) {
                    if (!nn.startsWith(root)) continue;
                    nn = nn.substring(root.length());
                }
                // skipped() runs again because the root-relative name can now start with a
                // filtered folder.
                if (nn.isEmpty() || skipped(nn)) continue;
                e.name = nn;
                if (MAIN_EXE.equalsIgnoreCase(nn)) hasExe = true;
                if (MAIN_DLL.equalsIgnoreCase(nn)) hasDll = true;
                if (MAIN_DAT.equalsIgnoreCase(nn)) hasDat = true;
                kept.add(e);
            }
            if (!hasExe || !hasDll || !hasDat) // the pack must contain all main files
            return new Result(false, ctx.getString(R.string.imp_pack_no_exe));
            kept.sort((a, b) -> Integer.compare(order(a.name), order(b.name)));
            total = 0;
            // need is computed as in importTree: only entries missing or of a different size count.
            long need = 0;
            for (ZEntry n : kept) {
                total += n.size;
                File ex = new File(dest, n.name);
                if (!ex.isFile() || ex.length() != n.size) need += n.size;
            }
            long free = freeBytes(dest);
            if (need > free - (500 << 20))
                return new Result(
                        false,
                        ctx.getString(R.string.imp_low_space_extract, need / 1e9, freeBytes(dest) / 1e9));
            t0 = System.nanoTime();
            done = 0;
            for (ZEntry n : kept) {
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_extract_cancelled));
                File out = new File(dest, n.name);
                // As in importTree, an exact-size file counts as done and is not rewritten.
                if (out.isFile() && out.length() == n.size) {
                    done += n.size;
                    tick(n.name);
                    continue;
                }
                // Each entry stream reads the shared channel positionally, and only one is open at
                // a time.
                try (InputStream in = openEntryStream(ch, n)) {
                    copy(in, out, n.name);
                }
            }
        } catch (Exception e) {
            return new Result(
                    false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
        // the main files must actually be present after unpacking
        if (!installed(dest))
            return new Result(false, ctx.getString(R.string.imp_pack_incomplete));
        // optional post-install hook; its failures are ignored
        if (jitConfig != null) {
            try {
                jitConfig.run();
            } catch (RuntimeException ignored) {
            }
        }
        // total covers every kept entry, including those already present before this run.
        return new Result(true, ctx.getString(R.string.imp_pack_done, total / 1e9));
    }

    /**
     * Streams into name.part and renames it over out only after the stream is written and closed.
     * An interrupted copy leaves only the .part file, which both listings skip and the next run
     * overwrites.
     */
    private void copy(InputStream in, File out, String name) throws IOException {
        File parent = out.getParentFile();
        if (parent != null) parent.mkdirs();
        File part = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(part)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked after each read and before writing; a cancel leaves the .part file
                // behind.
                if (cancelled) throw new IOException(ctx.getString(R.string.imp_cancelled));
                os.write(buf, 0, n);
                done += n;
                tick(name);
            }
        }
        // File.renameTo may fail when the target exists on some filesystems, so out is deleted and
        // the rename is tried once more.
        if (!part.renameTo(out)) {
            out.delete();
            if (!part.renameTo(out))
                throw new IOException(ctx.getString(R.string.imp_write_failed, out.getPath()));
        }
    }

    private void tick(String name) {
        long now = System.nanoTime();
        // Reports at most once per 200 ms (200_000_000 ns), but always once done has reached
        // total.
        if (now - lastUi < 200_000_000L && done < total) return;
        lastUi = now;
        double s = (now - t0) / 1e9;
        // Speed is done over elapsed seconds, e.g. 3e9 bytes after 10 s gives 300,000,000 B/s, and
        // 0 in the first half second. Skipped files count in done, so a resumed import shows a
        // higher rate.
        progress.update(name, done, total, s > 0.5 ? (long) (done / s) : 0);
    }
}
