package com.obnoto.fingerprintdesktopclient;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.obnoto.fingerprintdesktopclient.pojo.AttendanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

/**
 * Data structure used in massive fingerprint identification using fingerprint reader.
 *
 */
public class FingerprintGallery {

	/**
	 * Ids starting with this prefix carry a Base64 fingerprint template after it. Any other id is
	 * kept as a chip number.
	 */
	public static final String ATTENDANCE_ID_PREFIX = "fingerprintiso:";

	/**
	 * Database access for AttendanceId rows. Every method opens its own EntityManager and closes
	 * it in finally, even when the query or commit throws.
	 */
	private static class AttendanceIdStorage {

		public static List<AttendanceId> loadAll() throws Exception {
			EntityManager ses = null;
			try {
				ses = Main.emf.createEntityManager();
				return ses.createQuery("SELECT ent FROM "
						+ AttendanceId.class.getSimpleName() + " ent")
						.getResultList();
			} finally {
				closeDbConnection(ses);
			}
		}

		/**
		 * Empty input returns without opening a connection. All records go in one transaction, so
		 * a failure before commit stores none of them.
		 */
		public static void persist(final Collection<AttendanceId> records)
				throws Exception {
			if (!records.isEmpty()) {
				EntityManager ses = null;
				try {
					ses = Main.emf.createEntityManager();
					ses.getTransaction().begin();
					for (AttendanceId record : records) {
						ses.persist(record);
					}
					ses.getTransaction().commit();
				} finally {
					closeDbConnection(ses);
				}
			}
		}

		public static void deleteAll() throws Exception {
			EntityManager ses = null;
			try {
				ses = Main.emf.createEntityManager();
				ses.getTransaction().begin();
				ses.createQuery(
						"DELETE FROM " + AttendanceId.class.getSimpleName())
						.executeUpdate();
				ses.getTransaction().commit();
			} finally {
				closeDbConnection(ses);
			}
		}

		/**
		 * Deletes every row whose attendanceId equals the given one's, not a single entity, so
		 * duplicate rows go together.
		 */
		public static void deleteAllMatchingAttendanceId(
				AttendanceId attendanceId) {
			EntityManager ses = null;
			try {
				ses = Main.emf.createEntityManager();
				ses.getTransaction().begin();
				ses.createQuery(
						"DELETE FROM " + AttendanceId.class.getSimpleName()
								+ " WHERE attendanceId = :attendanceId")
						.setParameter("attendanceId",
								attendanceId.getAttendanceId()).executeUpdate();
				ses.getTransaction().commit();
			} finally {
				closeDbConnection(ses);
			}
		}

		/**
		 * A transaction left open by a failure is rolled back. Close failures are swallowed so they
		 * cannot replace an exception already thrown from the try block.
		 */
		private static void closeDbConnection(EntityManager ses) {
			if (ses != null) {
				try {
					if (ses.getTransaction().isActive()) {
						ses.getTransaction().rollback();
					}
					ses.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Threshold passed to the engine when identifying candidates.
	 */
	private static final int FALSE_POSITIVE_IDENTIFICATION_TRESHOLD = 21474;

	private static FingerprintGallery instance;

	/**
	 * fingerprints and fmds are parallel lists: the template at index i belongs to
	 * fingerprints.get(i). Every add and remove must touch both at the same index, because engine
	 * candidate indexes are resolved against fingerprints.
	 */
	private final List<AttendanceId> fingerprints = new ArrayList<AttendanceId>();
	/**
	 * Keyed by the full id string; a later record with the same id replaces the earlier one.
	 */
	private final Map<String, AttendanceId> chipNumbers = new HashMap<>();
	private final List<Fmd> fmds = new ArrayList<Fmd>();

	private FingerprintGallery() {
	}

	/**
	 * Memory is not cleared first. Fingerprints already present are skipped, and chip numbers
	 * already mapped are replaced.
	 */
	public synchronized void initialize() throws Exception{
		List<AttendanceId> storedAttendanceIds = AttendanceIdStorage.loadAll();
		for (AttendanceId attendanceId : storedAttendanceIds) {
			if(attendanceId.getAttendanceId().startsWith(ATTENDANCE_ID_PREFIX)){
				addFingerprintToGallery(attendanceId);
			} else {
				addChipNumberToGallery(attendanceId);
			}
		}
	}

	/**
	 * Retrieve unmodifiable list of all currently stored fingerprints.
	 * 
	 * @return list of stored fingerprints
	 */
	public synchronized List<AttendanceId> getAttendanceIds() {
		// A read-only view, not a copy, so later gallery changes show through it.
		return Collections.unmodifiableList(fingerprints);
	}

	/**
	 * Only fingerprint entries are searched; chip numbers are never returned. Each entry needs a
	 * non-null person id.
	 */
	public synchronized List<AttendanceId> getAttendanceIds(String personId) {
		return fingerprints
				.stream()
				.filter(fingerprint -> fingerprint.getPersonId().equals(
						personId))
				.collect(Collectors.collectingAndThen(Collectors.toList(),
						Collections::unmodifiableList));
	}

	/**
	 * Replaces any stored fingerprints and persists them permanently to storage
	 * on disk.
	 * 
	 * 
	 * @param attendanceIds
	 *            attendance ids
	 * @throws Exception
	 *             if database storage raises an error
	 */
	public synchronized void overrideFingerprints(
			Collection<AttendanceId> attendanceIds) throws Exception {
		// All stored rows are deleted before the new set is persisted, so if persist throws, both
		// database and memory are left empty. Duplicate ids in the input are all persisted but
		// only the first is kept in memory.
		clear();
		AttendanceIdStorage.persist(attendanceIds);
		for (AttendanceId fingerprint : attendanceIds) {
			if(fingerprint.getAttendanceId().startsWith(ATTENDANCE_ID_PREFIX)){
				addFingerprintToGallery(fingerprint);
			} else {
				addChipNumberToGallery(fingerprint);
			}
		}
	}

	/**
	 * Add fingerprint to gallery and database.
	 * 
	 * Adds fingerprint to gallery and persists it to database.
	 * 
	 * @deprecated
	 * @param fingerprint
	 *            non-null fingerprint to add
	 * @return <code>true</code> if fingerprint was added, <code>false</code> if
	 *         already present
	 */
	@Deprecated
	public synchronized boolean addFingerprint(final AttendanceId fingerprint)
			throws Exception {
		Objects.requireNonNull(fingerprint);
		if (containsFingerprint(fingerprint)) {
			return false;
		}
		AttendanceIdStorage.persist(Collections.singleton(fingerprint));
		return addFingerprintToGallery(fingerprint);
	}

	/**
	 * Looks up by the full id string and returns null for an unknown one.
	 */
	public synchronized AttendanceId getAttendanceIdByChipNumber(String attendanceId) {
		return chipNumbers.get(attendanceId);
	}

	/**
	 * One template per id: an id already present is rejected. For "fingerprintiso:ABCD" the part
	 * "ABCD" is decoded.
	 */
	private boolean addFingerprintToGallery(final AttendanceId fingerprint)
			throws Exception {
		if (!containsFingerprint(fingerprint)) {
			String serializedFmd = fingerprint.getAttendanceId().substring(ATTENDANCE_ID_PREFIX.length());
			fmds.add(FingerprintUtils.deserializeFmd(serializedFmd));
			fingerprints.add(fingerprint);
			return true;
		}
		return false;
	}

	private boolean addChipNumberToGallery(final AttendanceId attendanceId)
			throws Exception {
		// Returns false when the id was already mapped; the new record still replaces the old one.
		return chipNumbers.put(attendanceId.getAttendanceId(), attendanceId) == null;
	}

	/**
	 * Remove fingerprint from gallery and database.
	 * 
	 * Removes fingerprint from gallery and database. Only one fingerprint not
	 * multiple of them at once.
	 * 
	 * @deprecated
	 * @param fingerprint
	 *            fingerprint to remove
	 * @return {@code true} if fingerprint was removed, {@code false} if such
	 *         fingerprint was not present
	 */
	@Deprecated
	public synchronized boolean removeFingerprint(final AttendanceId fingerprint) {
		Objects.requireNonNull(fingerprint);
		// Only the first in-memory entry with an equal id is removed, while the database drops
		// every row with that id.
		int index = findIndexOf(fingerprint);
		if (index >= 0) {
			AttendanceIdStorage.deleteAllMatchingAttendanceId(fingerprint);
			fingerprints.remove(index);
			fmds.remove(index);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove all fingerprint matches from gallery and database.
	 * 
	 * Removes one or more fingerprints matches from gallery and database.
	 * 
	 * @deprecated
	 * @param fingerprint
	 *            fingerprint to match
	 * @return {@code true} if fingerprints were removed, {@code false} if such
	 *         fingerprint was not present
	 */
	@Deprecated
	public synchronized boolean removeMatchingFingerprints(
			final AttendanceId fingerprint) throws Exception {
		Objects.requireNonNull(fingerprint);
		// An empty gallery returns false without decoding the argument.
		if (!fmds.isEmpty()) {
			Fmd fmd = FingerprintUtils.deserializeFmd(fingerprint
					.getAttendanceId().substring(ATTENDANCE_ID_PREFIX.length()));
			// Asks for as many candidates as there are templates, so every template scoring within
			// the threshold counts as a match.
			Engine.Candidate[] candidates = identifyCandidates(fmd,
					fmds.size());
			if (candidates.length > 0) {
				// remove from the highest index down so earlier removals do not shift later ones
				Arrays.sort(candidates, (left, right) -> Integer.compare(
						right.fmd_index, left.fmd_index));
				for (int index = 0; index < candidates.length; ++index) {
					Engine.Candidate candidate = candidates[index];
					// The removed entry's id drives the database delete, so one match can remove
					// several rows.
					AttendanceId attendanceId = fingerprints
							.remove(candidate.fmd_index);
					AttendanceIdStorage
							.deleteAllMatchingAttendanceId(attendanceId);
					fmds.remove(candidate.fmd_index);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove all fingerprints from gallery and database.
	 * 
	 * @return <code>true</code> if one or more fingerprints were present and
	 *         removed
	 */
	public synchronized boolean clear() throws Exception {
		// Database rows go first; if that throws, memory is untouched. The return value reflects
		// fingerprints only; chip numbers are cleared but not counted.
		AttendanceIdStorage.deleteAll();
		boolean wasEmpty = fingerprints.isEmpty();
		fingerprints.clear();
		fmds.clear();
		chipNumbers.clear();
		return !wasEmpty;
	}

	/**
	 * @return null if fingerprint not present in database
	 */
	public synchronized AttendanceId identify(final Fmd fmd) throws Exception {
		Objects.requireNonNull(fmd);
		if (!fmds.isEmpty()) {
			// Only the best candidate is requested. Its fmd_index is valid in fingerprints because
			// fmds mirrors that list.
			Engine.Candidate[] candidates = identifyCandidates(fmd, 1);
			if (candidates.length > 0) {
				Engine.Candidate matchingCandidate = candidates[0];
				return fingerprints.get(matchingCandidate.fmd_index);
			}
		}
		return null;
	}

	private Engine.Candidate[] identifyCandidates(final Fmd fmd,
			int numberOfCandidates) throws Exception {
		Engine engine = UareUGlobal.GetEngine();
		// The snapshot is taken under the caller's lock, so returned fmd_index values match
		// current positions in fmds.
		Fmd[] fmdArray = fmds.toArray(new Fmd[fmds.size()]);
		return engine.Identify(fmd, 0, fmdArray,
				FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, numberOfCandidates);
	}

	private boolean containsFingerprint(final AttendanceId attendanceId) {
		return containsFingerprint(attendanceId.getAttendanceId());
	}

	/**
	 * A null id never matches. Ids are compared as exact strings, so the same finger stored with
	 * different template bytes is not detected.
	 */
	private boolean containsFingerprint(final String fingerprint) {
		if (fingerprint != null) {
			return fingerprints
					.stream()
					.anyMatch(
							f -> f.getAttendanceId().equals(
									fingerprint));
		}
		return false;
	}

	private int findIndexOf(final AttendanceId attendanceId) {
		for (int index = 0; index < fingerprints.size(); ++index) {
			AttendanceId fingerprint = fingerprints.get(index);
			if (fingerprint.getAttendanceId().equals(
					attendanceId.getAttendanceId())) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * @return singleton instance of <code>FingerprintGallery</code>
	 */
	public static FingerprintGallery get() {
		// The lock is taken only while no instance exists. initialize() must still be called
		// separately.
		if (instance == null) {
			synchronized (FingerprintGallery.class) {
				if (instance == null) {
					instance = new FingerprintGallery();
				}
			}
		}
		return instance;
	}

}
