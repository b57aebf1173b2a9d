/*
 * Holds the player's whole persistent state in memory (registered film and subtitle folders,
 * per-folder file listings, files opened directly by URI, resume positions, recents, plan, last
 * film, per-film subtitle prefs and sync points, affixes and replace lists) and converts it to and
 * from JSON. Films are identified by "dirId|key" strings, and most maps and lists are keyed by
 * them. Because of this, rescans, renames, removals and loose-file eviction move or drop a film's
 * data in every store together. A lazily rebuilt index resolves ids to Film objects, and each
 * change to a listing sets it to null. Callers persist the main blob via toJson/fromJson and each
 * folder listing separately via filesJson/loadFiles.
 */
package app.fenrotra;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All persistent state (catalogue, resume, recents, plan, prefs) with pure
 * (android/io-agnostic) logic: adjacency, scan/migration, limits, JSON blob.
 */
public final class FilmState {
    /**
     * Pseudo directory id for files opened directly. It is never added to filmDirs, so
     * forgetMissing skips these ids explicitly and filmList leaves them out.
     */
    public static final String LOOSE = "~open";
    /**
     * Caps enforced by addRecent, addPlan and addLoose respectively.
     */
    public static final int RECENT_MAX = 5, PLAN_MAX = 10, LOOSE_MAX = 30;
    /**
     * Used by cleanResume: 28 days is 2,419,200,000 ms before now.
     */
    public static final int RESUME_TTL_DAYS = 28;
    /**
     * Used by resumePos: positions at or past 95% of the duration count as finished.
     */
    public static final double RESUME_MAX_PCT = 0.95;
    /**
     * Positions under 30 s count as not started.
     */
    public static final long RESUME_MIN_MS = 30_000;

    /**
     * A registered folder. Its id becomes the dirId prefix of film ids, and addDir matches folders
     * by treeUri. isPrivate is only consulted through filmDir, so it matters for film folders
     * only.
     */
    public static final class DirInfo {
        public final String id;
        public String name;
        public final String treeUri;
        public boolean isPrivate;
        public DirInfo(String id, String name, String treeUri) {
            this.id = id; this.name = name; this.treeUri = treeUri;
        }
    }

    /**
     * One listed file. key identifies it within its folder and is the source of Names.folderPart,
     * so it must stay stable between scans for data to stay attached.
     */
    public static final class FileEntry {
        public final String key, name, uri;
        public final long size, modified;
        public FileEntry(String key, String name, String uri, long size, long modified) {
            this.key = key; this.name = name; this.uri = uri;
            this.size = size; this.modified = modified;
        }
    }

    /**
     * A video resolved from a FileEntry. Its id is filmId(dirId, key), the same string used as the
     * key into resume, prefs, sync, recent and plan.
     */
    public static final class Film {
        public final String id, dirId, key, name, uri;
        public final long size, modified;
        Film(String dirId, FileEntry f) {
            this.dirId = dirId; this.key = f.key; this.id = filmId(dirId, f.key);
            this.name = f.name; this.uri = f.uri; this.size = f.size; this.modified = f.modified;
        }
        /**
         * Including dirId keeps neighbour navigation inside one folder of one registered
         * directory, even if two directories share folder names.
         */
        public String folderKey() { return dirId + "|" + Names.folderPart(key); }
    }

    /**
     * pos and dur are milliseconds, as compared with RESUME_MIN_MS. saved is a millisecond
     * timestamp compared with the cutoff in cleanResume.
     */
    public static final class Resume { public long pos, dur, saved; }

    /**
     * Per-film subtitle settings. A value of -1 marks scale and pos as unset, so toJson can omit
     * them and empty() can detect an untouched entry.
     */
    public static final class SubPrefs {
        public boolean off, top;
        public String sub1, sub2;
        public double scale = -1; // -1 = not set
        public int pos = -1;      // -1 = not set
        /**
         * True when nothing differs from defaults. Both pruneEmptyPrefs and toJson drop such
         * entries.
         */
        boolean empty() {
            return !off && !top && sub1 == null && sub2 == null && scale < 0 && pos < 0;
        }
    }

    /**
     * Sync points belong to one subtitle; syncFor returns the entry only when subId matches the
     * requested subtitle.
     */
    public static final class SyncEntry {
        public String subId;
        public final List<SubSync.Point> points = new ArrayList<>();
    }

    /**
     * Keeps a display name beside the id so recents and plan can be shown without the index or the
     * folder being present.
     */
    public static final class Named {
        public final String id, name;
        public Named(String id, String name) { this.id = id; this.name = name; }
    }

    public final List<DirInfo> filmDirs = new ArrayList<>();
    public final List<DirInfo> subDirs = new ArrayList<>();
    public final List<FileEntry> loose = new ArrayList<>();
    /**
     * Keyed by the ids of both film and subtitle directories; subIndexFor reads subtitle listings
     * from here too.
     */
    public final Map<String, List<FileEntry>> files = new HashMap<>(); // dirId -> files
    public final Map<String, Resume> resume = new HashMap<>();        // filmId -> resume
    /**
     * Keys are sha256 of the film id, so private film ids are not written out in plain form.
     */
    public final Map<String, Resume> privateResume = new HashMap<>(); // sha256 -> resume
    public final List<Named> recent = new ArrayList<>();              // MRU, max 5
    public final List<Named> plan = new ArrayList<>();                // ordered, max 10
    /**
     * Set by addRecent and cleared whenever the film it names is removed, evicted or made private.
     */
    public String lastId;
    public final Map<String, SubPrefs> prefs = new HashMap<>();
    public final Map<String, SyncEntry> sync = new HashMap<>();
    public final List<SubNames.Affix> affixes = new ArrayList<>();
    // name -> replace list text
    public final Map<String, String> replaceLists = new HashMap<>();

    /**
     * Null means stale; film() and filmList rebuild it on demand, so every listing change only
     * needs to reset it.
     */
    private Map<String, Film> idx; // lazily built

    /**
     * Example: filmId("d1", "a/b.mkv") gives "d1|a/b.mkv". dirOf splits at the first '|', so this
     * round-trips only while dir ids contain no '|'; keys may.
     */
    public static String filmId(String dirId, String key) { return dirId + "|" + key; }

    public static String dirOf(String filmId) {
        int i = filmId.indexOf('|');
        // An id with no '|' is returned whole.
        return i < 0 ? filmId : filmId.substring(0, i);
    }

    /**
     * Returns 64 lowercase hex characters (two per digest byte). On any exception it returns the
     * input itself.
     */
    public static String sha256(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    // ---- dirs
    public DirInfo filmDir(String id) {
        for (DirInfo d : filmDirs) if (d.id.equals(id)) return d;
        return null;
    }

    public DirInfo subDir(String id) {
        for (DirInfo d : subDirs) if (d.id.equals(id)) return d;
        return null;
    }

    /**
     * Loose ids and ids of unregistered folders give false, since filmDir returns null for them.
     */
    public boolean isPrivate(String filmId) {
        DirInfo d = filmDir(dirOf(filmId));
        return d != null && d.isPrivate;
    }

    /**
     * Indexes only video names from registered film folders, plus every loose entry regardless of
     * extension. Listings kept under subtitle or removed folder ids are ignored.
     */
    private void reindex() {
        idx = new HashMap<>();
        for (DirInfo d : filmDirs) {
            List<FileEntry> l = files.get(d.id);
            if (l == null) continue;
            for (FileEntry f : l) if (Names.isVideo(f.name))
                idx.put(filmId(d.id, f.key), new Film(d.id, f));
        }
        for (FileEntry f : loose)
            idx.put(filmId(LOOSE, f.key), new Film(LOOSE, f));
    }

    public Film addLoose(String uri, String name, long size, long modified) {
        // First 12 hex characters of the URI hash plus the name. Reopening the same URI yields the
        // same key and so keeps its resume and prefs; the same name from different URIs stays
        // distinct.
        String key = sha256(uri).substring(0, 12) + "_" + name;
        // Removing any earlier copy before appending keeps the list ordered oldest first.
        for (int i = loose.size() - 1; i >= 0; i--)
            if (loose.get(i).key.equals(key)) loose.remove(i); // re-open => newest
        loose.add(new FileEntry(key, name, uri, size, modified));
        // Example: with 30 entries, adding one makes 31, so index 0 is dropped along with its
        // resume, prefs, sync, recent and plan entries and lastId if it pointed there.
        while (loose.size() > LOOSE_MAX) { // oldest loose entries drop out with their data
            FileEntry old = loose.remove(0);
            String oid = filmId(LOOSE, old.key);
            resume.remove(oid); prefs.remove(oid); sync.remove(oid);
            removeRecent(oid);
            for (int i = plan.size() - 1; i >= 0; i--)
                if (plan.get(i).id.equals(oid)) plan.remove(i);
            if (oid.equals(lastId)) lastId = null;
        }
        // Reset so the film() call below rebuilds and finds the new entry.
        idx = null;
        return film(filmId(LOOSE, key));
    }

    public Film film(String id) {
        if (idx == null) reindex();
        // A null id returns null without a map lookup.
        return id == null ? null : idx.get(id);
    }

    public List<Film> films(String marker) { return filmList(marker, false); }

    public List<Film> marked(String marker) { return filmList(marker, true); }

    /**
     * Loose films are excluded. wantMarked selects films whose name Names.isMarked reports for the
     * marker. Sorting by case-insensitive name, then id, gives a stable order even for equal
     * names.
     */
    private List<Film> filmList(String marker, boolean wantMarked) {
        if (idx == null) reindex();
        List<Film> out = new ArrayList<>();
        for (Film f : idx.values())
            if (!f.dirId.equals(LOOSE) && Names.isMarked(f.name, marker) == wantMarked) out.add(f);
        Collections.sort(out, new Comparator<Film>() {
            @Override public int compare(Film a, Film b) {
                int c = a.name.compareToIgnoreCase(b.name);
                return c != 0 ? c : a.id.compareTo(b.id);
            }
        });
        return out;
    }

    /**
     * Among films in the same folder, picks the smallest name greater than cur's
     * (case-insensitive). A film with the same name but larger id also qualifies. Example: E01,
     * E02, E03 with cur E01 gives E02. Each call rebuilds the sorted list through films().
     */
    public Film nextInFolder(Film cur, String marker) {
        Film best = null;
        for (Film f : films(marker))
            if (f.folderKey().equals(cur.folderKey())
                    && (f.name.compareToIgnoreCase(cur.name) > 0
                        || (f.name.compareToIgnoreCase(cur.name) == 0 && f.id.compareTo(cur.id) > 0))
                    && (best == null || f.name.compareToIgnoreCase(best.name) < 0))
                best = f;
        return best;
    }

    /**
     * Picks the largest name strictly smaller than cur's in the same folder; films sharing cur's
     * name are not candidates here.
     */
    public Film prevInFolder(Film cur, String marker) {
        Film best = null;
        for (Film f : films(marker))
            if (f.folderKey().equals(cur.folderKey())
                    && f.name.compareToIgnoreCase(cur.name) < 0
                    && (best == null || f.name.compareToIgnoreCase(best.name) > 0))
                best = f;
        return best;
    }

    // ---- subtitles
    public List<SubNames.SubFile> subIndexFor(Film f) {
        // Subtitle files from every subtitle folder come first, in registration order.
        List<SubNames.SubFile> out = new ArrayList<>();
        for (DirInfo d : subDirs) {
            List<FileEntry> l = files.get(d.id);
            if (l == null) continue;
            for (FileEntry e : l) if (Names.isSub(e.name))
                out.add(new SubNames.SubFile(d.id, d.name, e.key, e.name, e.uri, e.modified));
        }
        // plus sidecars beside the film (same folder), source label (film)
        List<FileEntry> own = files.get(f.dirId);
        if (own != null) {
            // Sidecars must sit in exactly the film's folder, as given by Names.folderPart on both
            // keys.
            String folder = Names.folderPart(f.key);
            for (FileEntry e : own) if (Names.isSub(e.name)
                    && Names.folderPart(e.key).equals(folder))
                out.add(new SubNames.SubFile("film:" + f.dirId, "(film)", e.key, e.name,
                        e.uri, e.modified));
        }
        return out;
    }

    public SubNames.SubFile subFileById(Film f, String subId) {
        if (subId == null) return null;
        // Rebuilds the whole candidate list on each call and returns the first SubFile whose id()
        // matches.
        for (SubNames.SubFile s : subIndexFor(f)) if (s.id().equals(subId)) return s;
        return null;
    }

    // ---- mutations (persistence done by caller)
    public DirInfo addDir(boolean sub, String id, String name, String treeUri) {
        // Folders are matched by treeUri. Re-adding one only updates its name and returns the
        // existing entry, so the passed id is ignored in that case.
        List<DirInfo> l = sub ? subDirs : filmDirs;
        for (DirInfo d : l) if (d.treeUri.equals(treeUri)) { d.name = name; return d; }
        DirInfo d = new DirInfo(id, name, treeUri);
        l.add(d); idx = null;
        return d;
    }

    /**
     * Deletes the folder from both lists and drops its listing. forgetMissing then prunes recents,
     * plan and lastId that point into unregistered folders. Resume, prefs and sync of its films
     * are kept.
     */
    public void removeDir(String id) {
        for (int i = filmDirs.size() - 1; i >= 0; i--)
            if (filmDirs.get(i).id.equals(id)) filmDirs.remove(i);
        for (int i = subDirs.size() - 1; i >= 0; i--)
            if (subDirs.get(i).id.equals(id)) subDirs.remove(i);
        files.remove(id); idx = null;
        forgetMissing();
    }

    public void setPrivate(String dirId, boolean on) {
        DirInfo d = filmDir(dirId);
        // Unknown folder or unchanged flag: nothing to do.
        if (d == null || d.isPrivate == on) return;
        d.isPrivate = on;
        List<FileEntry> l = files.get(dirId);
        // The flag is already changed at this point; without a stored listing, no per-film data is
        // moved.
        if (l == null) return;
        for (FileEntry f : l) {
            String id = filmId(dirId, f.key);
            // Resume moves under the hashed key, and the film leaves recents and lastId; plan
            // entries stay.
            if (on) { // public -> private
                Resume r = resume.remove(id);
                if (r != null) privateResume.put(sha256(id), r);
                removeRecent(id);
                if (id.equals(lastId)) lastId = null;
            } else { // private -> public
                Resume r = privateResume.remove(sha256(id));
                if (r != null) resume.put(id, r);
            }
        }
    }

    /**
     * Loose ids are kept because their pseudo folder is never in filmDirs.
     */
    private void forgetMissing() {
        for (int i = recent.size() - 1; i >= 0; i--)
            if (!dirOf(recent.get(i).id).equals(LOOSE) && filmDir(dirOf(recent.get(i).id)) == null)
                recent.remove(i);
        for (int i = plan.size() - 1; i >= 0; i--)
            if (!dirOf(plan.get(i).id).equals(LOOSE) && filmDir(dirOf(plan.get(i).id)) == null)
                plan.remove(i);
        if (lastId != null && !dirOf(lastId).equals(LOOSE) && filmDir(dirOf(lastId)) == null)
            lastId = null;
    }

    /** Rescan result. */
    public static final class ScanSummary { public int added, removed, migrated; }

    /**
     * Rescan. A vanished video whose size and name match exactly one newly
     * appeared video has its data migrated (resume, prefs, sync, recents,
     * plan, last). An empty scan over a non-empty listing keeps everything
     * and returns null.
     */
    public ScanSummary applyScan(String dirId, List<FileEntry> fresh) {
        List<FileEntry> old = files.get(dirId);
        // An empty result over a known non-empty listing is rejected, so a failed listing cannot
        // wipe the catalogue. A first scan, or a folder that was already empty, accepts an empty
        // list.
        if (fresh.isEmpty() && old != null && !old.isEmpty()) return null;
        ScanSummary sum = new ScanSummary();
        Map<String, FileEntry> oldM = new HashMap<>();
        if (old != null) for (FileEntry f : old) oldM.put(f.key, f);
        Map<String, FileEntry> newM = new HashMap<>();
        for (FileEntry f : fresh) newM.put(f.key, f);
        List<String> gone = new ArrayList<>(), appeared = new ArrayList<>();
        for (String k : oldM.keySet())
            if (!newM.containsKey(k) && Names.isVideo(oldM.get(k).name)) gone.add(k);
        for (String k : newM.keySet())
            if (!oldM.containsKey(k) && Names.isVideo(newM.get(k).name)) appeared.add(k);
        // Iterates a copy because matched keys are removed from gone inside the loop.
        for (String g : new ArrayList<>(gone)) {
            FileEntry og = oldM.get(g);
            // A size of zero or less cannot identify a file, so such entries are never migrated.
            if (og.size <= 0) continue;
            String match = null; int count = 0;
            for (String a : appeared) {
                FileEntry na = newM.get(a);
                // Compares name and size, not key, so a file moved to another subfolder still
                // matches. Example: one 700 MB "x.mkv" vanishes and exactly one 700 MB "x.mkv"
                // appears, giving count 1 and a migration. Two such appearances give count 2:
                // nothing moves, and they count as added and removed.
                if (na.size == og.size && na.name.equals(og.name)) { match = a; count++; }
            }
            if (count == 1) {
                moveData(filmId(dirId, g), filmId(dirId, match));
                // Removing the match stops a later vanished file from claiming the same new key.
                gone.remove(g); appeared.remove(match);
                sum.migrated++;
            }
        }
        // Counts cover video files only. Data of removed films is not deleted here.
        sum.added = appeared.size(); sum.removed = gone.size();
        // Stores a copy, so later changes to the caller's list do not alter the catalogue.
        files.put(dirId, new ArrayList<>(fresh));
        idx = null;
        return sum;
    }

    /**
     * Moves every per-film record from one id to another. The private resume is rehashed, and
     * recents and plan are rewritten in place so their order and names stay. Existing data under
     * `to` is overwritten only where `from` had a record.
     */
    private void moveData(String from, String to) {
        Resume r = resume.remove(from);
        if (r != null) resume.put(to, r);
        r = privateResume.remove(sha256(from));
        if (r != null) privateResume.put(sha256(to), r);
        SubPrefs p = prefs.remove(from);
        if (p != null) prefs.put(to, p);
        SyncEntry s = sync.remove(from);
        if (s != null) sync.put(to, s);
        for (int i = 0; i < recent.size(); i++)
            if (recent.get(i).id.equals(from)) recent.set(i, new Named(to, recent.get(i).name));
        for (int i = 0; i < plan.size(); i++)
            if (plan.get(i).id.equals(from)) plan.set(i, new Named(to, plan.get(i).name));
        if (from.equals(lastId)) lastId = to;
    }

    // ---- rename / delete film
    /** Rename in the catalogue, migrating all data. */
    public Film renameFilm(String oldId, String newName, String newUri) {
        // Loose films cannot be renamed and yield null.
        Film f = film(oldId);
        if (f == null || f.dirId.equals(LOOSE)) return null;
        List<FileEntry> l = files.get(f.dirId);
        // Names.withName derives the new key; the entry is replaced in place, keeping size and
        // modified.
        String newKey = Names.withName(f.key, newName);
        for (int i = 0; i < l.size(); i++)
            if (l.get(i).key.equals(f.key)) {
                l.set(i, new FileEntry(newKey, newName, newUri, f.size, f.modified));
                break;
            }
        // The index must be reset before moveData and film(newId) so the new key resolves.
        idx = null;
        String newId = filmId(f.dirId, newKey);
        moveData(oldId, newId);
        return film(newId);
    }

    /** Forget the film from the catalogue + all its data. */
    public void removeFilm(String id) {
        // Purges the first listing entry with the film's key and every record under its id,
        // including both resume stores.
        Film f = film(id);
        if (f == null) return;
        List<FileEntry> l = f.dirId.equals(LOOSE) ? loose : files.get(f.dirId);
        for (int i = 0; i < l.size(); i++)
            if (l.get(i).key.equals(f.key)) { l.remove(i); break; }
        idx = null;
        resume.remove(id);
        privateResume.remove(sha256(id));
        prefs.remove(id);
        sync.remove(id);
        removeRecent(id);
        for (int i = plan.size() - 1; i >= 0; i--)
            if (plan.get(i).id.equals(id)) plan.remove(i);
        if (id.equals(lastId)) lastId = null;
    }

    // ---- resume
    private Map<String, Resume> storeFor(String filmId) {
        return isPrivate(filmId) ? privateResume : resume;
    }

    private String keyFor(String filmId) {
        return isPrivate(filmId) ? sha256(filmId) : filmId;
    }

    public void setResume(String filmId, long pos, long dur, long now) {
        Resume r = new Resume();
        r.pos = pos; r.dur = dur; r.saved = now;
        // Overwrites any earlier entry; now is in milliseconds, compared later by cleanResume.
        storeFor(filmId).put(keyFor(filmId), r);
    }

    public void clearResume(String filmId) {
        storeFor(filmId).remove(keyFor(filmId));
    }

    public Resume getResume(String filmId) {
        return storeFor(filmId).get(keyFor(filmId));
    }

    /**
     * Returns -1 for start from the beginning. With dur 3,600,000: pos 20,000 gives -1 (under 30
     * s), pos 600,000 is returned, and pos 3,500,000 gives -1 (at least 3,420,000). A dur of 0 or
     * less skips the percentage check.
     */
    public long resumePos(String filmId) {
        Resume r = getResume(filmId);
        if (r == null) return -1;
        if (r.pos < RESUME_MIN_MS) return -1;
        if (r.dur > 0 && r.pos >= r.dur * RESUME_MAX_PCT) return -1;
        return r.pos;
    }

    public void cleanResume(long now) {
        // The long literal keeps the product in long arithmetic.
        long cutoff = now - RESUME_TTL_DAYS * 86_400_000L;
        // Both stores expire by the same rule; the iterator's remove avoids concurrent
        // modification.
        for (Map<String, Resume> m : Arrays.asList(resume, privateResume)) {
            Iterator<Map.Entry<String, Resume>> it = m.entrySet().iterator();
            while (it.hasNext()) if (it.next().getValue().saved < cutoff) it.remove();
        }
    }

    // ---- recent / plan / last
    public void addRecent(Film f) {
        if (isPrivate(f.id)) return; // private never recorded in plaintext
        // Removing first and inserting at index 0 keeps one entry per film, most recent first.
        removeRecent(f.id);
        recent.add(0, new Named(f.id, f.name));
        while (recent.size() > RECENT_MAX) recent.remove(recent.size() - 1);
        lastId = f.id;
    }

    public void removeRecent(String id) {
        for (int i = recent.size() - 1; i >= 0; i--)
            if (recent.get(i).id.equals(id)) recent.remove(i);
    }

    /** false if PLAN full. */
    public boolean addPlan(Film f) {
        // A film already in the plan returns true without changing its position.
        for (Named n : plan) if (n.id.equals(f.id)) return true;
        if (plan.size() >= PLAN_MAX) return false;
        plan.add(new Named(f.id, f.name));
        return true;
    }

    /**
     * Moves entry i by delta positions; any out-of-range source or target does nothing. Example:
     * i=2, delta=-1 moves the third entry to second place.
     */
    public void movePlan(int i, int delta) {
        int j = i + delta;
        if (i < 0 || j < 0 || i >= plan.size() || j >= plan.size()) return;
        Named n = plan.remove(i);
        plan.add(j, n);
    }

    // ---- per-film prefs
    public SubPrefs prefs(String filmId) {
        SubPrefs p = prefs.get(filmId);
        if (p == null) { p = new SubPrefs(); prefs.put(filmId, p); }
        return p;
    }

    public SubPrefs prefsOrNull(String filmId) { return prefs.get(filmId); }

    public void pruneEmptyPrefs() {
        Iterator<Map.Entry<String, SubPrefs>> it = prefs.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().empty()) it.remove();
    }

    // ---- subtitle sync
    public SyncEntry syncFor(String filmId, String subId) {
        SyncEntry s = sync.get(filmId);
        // Returns null when there is no entry, subId is null, or the entry belongs to another
        // subtitle.
        return (s != null && subId != null && subId.equals(s.subId)) ? s : null;
    }

    public void saveSync(String filmId, String subId, List<SubSync.Point> points) {
        // Saving no points deletes the film's sync entry instead of storing an empty one.
        if (points.isEmpty()) { sync.remove(filmId); return; }
        SyncEntry s = new SyncEntry();
        s.subId = subId;
        // Copies each point into a new Point, replacing any earlier entry for the film.
        for (SubSync.Point p : points)
            s.points.add(new SubSync.Point(p.subS, p.videoS, p.text));
        sync.put(filmId, s);
    }

    // ---- JSON round-trip
    private static JSONArray dirsJson(List<DirInfo> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (DirInfo d : l) a.put(new JSONObject().put("id", d.id).put("name", d.name)
                .put("tree", d.treeUri).put("priv", d.isPrivate));
        return a;
    }

    /**
     * Short keys: p = position, d = duration, t = saved time.
     */
    private static JSONObject resumeJson(Map<String, Resume> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Resume> e : m.entrySet())
            o.put(e.getKey(), new JSONObject().put("p", e.getValue().pos)
                    .put("d", e.getValue().dur).put("t", e.getValue().saved));
        return o;
    }

    private static JSONArray namedJson(List<Named> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (Named n : l) a.put(new JSONObject().put("id", n.id).put("n", n.name));
        return a;
    }

    /**
     * Folder listings other than the loose list are not included; callers save them per folder
     * through filesJson(dirId).
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("filmDirs", dirsJson(filmDirs)).put("subDirs", dirsJson(subDirs));
        o.put("resume", resumeJson(resume)).put("privateResume", resumeJson(privateResume));
        o.put("recent", namedJson(recent)).put("plan", namedJson(plan));
        o.put("loose", filesJson(loose));
        // Written only when set; fromJson uses has("last") so absence reads back as null.
        if (lastId != null) o.put("last", lastId);
        JSONObject pr = new JSONObject();
        for (Map.Entry<String, SubPrefs> e : prefs.entrySet()) {
            SubPrefs p = e.getValue();
            // Empty prefs are skipped, and unset fields are omitted so fromJson's has() checks
            // restore defaults.
            if (p.empty()) continue;
            JSONObject x = new JSONObject();
            if (p.off) x.put("off", true);
            if (p.top) x.put("top", true);
            if (p.sub1 != null) x.put("s1", p.sub1);
            if (p.sub2 != null) x.put("s2", p.sub2);
            if (p.scale >= 0) x.put("scale", p.scale);
            if (p.pos >= 0) x.put("pos", p.pos);
            pr.put(e.getKey(), x);
        }
        o.put("prefs", pr);
        JSONObject sy = new JSONObject();
        for (Map.Entry<String, SyncEntry> e : sync.entrySet()) {
            JSONArray pts = new JSONArray();
            for (SubSync.Point p : e.getValue().points)
                pts.put(new JSONObject().put("s", p.subS).put("v", p.videoS).put("t", p.text));
            sy.put(e.getKey(), new JSONObject().put("sub", e.getValue().subId).put("pts", pts));
        }
        o.put("sync", sy);
        JSONArray af = new JSONArray();
        for (SubNames.Affix a : affixes)
            af.put(new JSONObject().put("t", a.text).put("p", a.prefix));
        o.put("affixes", af);
        JSONObject rl = new JSONObject();
        for (Map.Entry<String, String> e : replaceLists.entrySet())
            rl.put(e.getKey(), e.getValue());
        o.put("replace", rl);
        return o;
    }

    /**
     * Non-object elements are skipped; missing fields become empty strings and false.
     */
    private static void readDirs(JSONArray a, List<DirInfo> into) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            DirInfo d = new DirInfo(o.optString("id"), o.optString("name"), o.optString("tree"));
            d.isPrivate = o.optBoolean("priv");
            into.add(d);
        }
    }

    /**
     * Missing numbers read as 0, so an entry with no "t" expires at the next cleanResume.
     */
    private static void readResume(JSONObject o, Map<String, Resume> into) {
        if (o == null) return;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject v = o.optJSONObject(k);
            if (v == null) continue;
            Resume r = new Resume();
            r.pos = v.optLong("p"); r.dur = v.optLong("d"); r.saved = v.optLong("t");
            into.put(k, r);
        }
    }

    private static void readNamed(JSONArray a, List<Named> into) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) into.add(new Named(o.optString("id"), o.optString("n")));
        }
    }

    /**
     * Every section is optional; a missing or wrongly typed section leaves that part empty.
     */
    public static FilmState fromJson(JSONObject o) {
        FilmState s = new FilmState();
        readDirs(o.optJSONArray("filmDirs"), s.filmDirs);
        readDirs(o.optJSONArray("subDirs"), s.subDirs);
        readResume(o.optJSONObject("resume"), s.resume);
        readResume(o.optJSONObject("privateResume"), s.privateResume);
        readNamed(o.optJSONArray("recent"), s.recent);
        readNamed(o.optJSONArray("plan"), s.plan);
        readFiles(o.optJSONArray("loose"), s.loose);
        s.lastId = o.has("last") ? o.optString("last") : null;
        JSONObject pr = o.optJSONObject("prefs");
        if (pr != null) {
            Iterator<String> it = pr.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject x = pr.optJSONObject(k);
                if (x == null) continue;
                SubPrefs p = new SubPrefs();
                p.off = x.optBoolean("off");
                p.top = x.optBoolean("top");
                // Absent keys map back to the unset values null and -1, matching what toJson
                // omits.
                p.sub1 = x.has("s1") ? x.optString("s1") : null;
                p.sub2 = x.has("s2") ? x.optString("s2") : null;
                p.scale = x.has("scale") ? x.optDouble("scale") : -1;
                p.pos = x.has("pos") ? x.optInt("pos") : -1;
                s.prefs.put(k, p);
            }
        }
        JSONObject sy = o.optJSONObject("sync");
        if (sy != null) {
            Iterator<String> it = sy.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject x = sy.optJSONObject(k);
                if (x == null) continue;
                SyncEntry e = new SyncEntry();
                e.subId = x.optString("sub");
                JSONArray pts = x.optJSONArray("pts");
                if (pts != null) for (int i = 0; i < pts.length(); i++) {
                    JSONObject p = pts.optJSONObject(i);
                    if (p != null) e.points.add(new SubSync.Point(
                            p.optDouble("s"), p.optDouble("v"), p.optString("t")));
                }
                s.sync.put(k, e);
            }
        }
        JSONArray af = o.optJSONArray("affixes");
        if (af != null) for (int i = 0; i < af.length(); i++) {
            JSONObject a = af.optJSONObject(i);
            if (a != null) s.affixes.add(new SubNames.Affix(
                    a.optString("t"), a.optBoolean("p", true)));
        }
        JSONObject rl = o.optJSONObject("replace");
        if (rl != null) {
            Iterator<String> it = rl.keys();
            while (it.hasNext()) {
                String k = it.next();
                s.replaceLists.put(k, rl.optString(k));
            }
        }
        return s;
    }

    private static JSONArray filesJson(List<FileEntry> l) throws JSONException {
        JSONArray a = new JSONArray();
        // A null list gives an empty array, so unknown folders serialise as [].
        if (l == null) return a;
        for (FileEntry f : l) a.put(new JSONObject().put("k", f.key).put("n", f.name)
                .put("u", f.uri).put("s", f.size).put("m", f.modified));
        return a;
    }

    private static void readFiles(JSONArray a, List<FileEntry> into) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) into.add(new FileEntry(o.optString("k"), o.optString("n"),
                    o.optString("u"), o.optLong("s"), o.optLong("m")));
        }
    }

    public JSONArray filesJson(String dirId) throws JSONException {
        return filesJson(files.get(dirId));
    }

    /**
     * Replaces the folder's listing wholesale and resets the index. A null array stores an empty
     * listing.
     */
    public void loadFiles(String dirId, JSONArray a) {
        List<FileEntry> l = new ArrayList<>();
        readFiles(a, l);
        files.put(dirId, l);
        idx = null;
    }
}
