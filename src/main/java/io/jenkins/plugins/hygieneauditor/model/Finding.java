/*
 * Holds one tracked finding together with its administrative state, and derives every state change
 * as a new immutable copy. The compact constructor enforces non-null fields, bounds the evidence
 * list and redacts the free-text administration fields, so every factory and copy method gets the
 * same guarantees. A first sighting is built with observed, later sightings are folded in with
 * mergeObservation, disappearance produces resolved, and administrative changes go through
 * withStatus. The id is derived from type and subject by FindingIds, so the same problem maps to
 * the same record across scans.
 */
package io.jenkins.plugins.hygieneauditor.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.security.Redactor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single Jenkins hygiene finding tracked across scans.
 *
 * {@code firstSeen} is set once when the finding is created; {@code lastSeen} is updated to the
 * current scan's time whenever a later scan redetects it. A redetection only changes
 * {@code status} when the finding was RESOLVED or its IGNORED snooze has expired, in which case
 * it is reopened; otherwise status changes come from resolving and from finding administration.
 */
public record Finding(
        @NonNull String id,
        @NonNull String collectorId,
        @NonNull Category category,
        @NonNull String type,
        @NonNull Subject subject,
        @NonNull Severity severity,
        @NonNull Confidence confidence,
        @NonNull List<Evidence> evidence,
        @NonNull String suggestedAction,
        @NonNull Instant firstSeen,
        @NonNull Instant lastSeen,
        @NonNull Status status,
        @CheckForNull String statusReason,
        @CheckForNull Instant snoozeUntil,
        @CheckForNull String statusChangedBy,
        @CheckForNull Instant statusChangedAt) {

    /** Upper bound on evidence items kept per finding; the rest are summarised, not stored. */
    public static final int MAX_EVIDENCE = 25;

    /** Upper bound on a status reason. */
    public static final int MAX_REASON = 500;

    public Finding {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(collectorId, "collectorId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(confidence, "confidence");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(suggestedAction, "suggestedAction");
        Objects.requireNonNull(firstSeen, "firstSeen");
        Objects.requireNonNull(lastSeen, "lastSeen");
        Objects.requireNonNull(status, "status");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        // Bound and stabilise evidence so one pathological collector cannot bloat the store.
        List<Evidence> ev = evidence;
        // Overflow keeps the first 24 items and appends one summary item, so the list ends at
        // exactly 25; e.g. 30 items become 24 originals plus a note that 6 were omitted.
        if (ev.size() > MAX_EVIDENCE) {
            ev = new ArrayList<>(ev.subList(0, MAX_EVIDENCE - 1));
            ev.add(new Evidence("hygiene-auditor",
                    "… " + (evidence.size() - (MAX_EVIDENCE - 1)) + " more evidence items omitted", 0));
        }
        // List.copyOf yields an unmodifiable list and rejects null elements, so a caller cannot
        // alter a finding's evidence afterwards.
        evidence = List.copyOf(ev);
        // Reason and attribution are redacted here rather than by callers, so withStatus input is
        // covered too; the reason is bounded to 500 characters and statusChangedBy to 128.
        statusReason = statusReason == null ? null : Redactor.redactAndTruncate(statusReason, MAX_REASON);
        statusChangedBy =
                statusChangedBy == null ? null : Redactor.redactAndTruncate(statusChangedBy, 128);
    }

    /** Creates a new finding observed for the first time at {@code now}, with status OPEN. */
    public static Finding observed(
            @NonNull FindingCandidate c, @NonNull String collectorId, @NonNull Instant now) {
        // firstSeen and lastSeen both start at now with no administration set; collectorId is not
        // part of the id, so two collectors reporting the same type and subject produce the same
        // id.
        return new Finding(
                FindingIds.of(c.type(), c.subject()),
                collectorId,
                c.category(),
                c.type(),
                c.subject(),
                c.severity(),
                c.confidence(),
                c.evidence(),
                c.suggestedAction(),
                now,
                now,
                Status.OPEN,
                null,
                null,
                null,
                null);
    }

    /**
     * Folds a fresh observation into this existing finding: refreshes content and
     * {@code lastSeen}, keeps {@code firstSeen}, and reopens RESOLVED or snooze-expired IGNORED
     * findings; any other status is kept.
     */
    public Finding mergeObservation(@NonNull Finding observed, @NonNull Instant now) {
        // A finding that had vanished reappears: reopen and forget the old administration,
        // because nobody made the problem disappear — it is back without explanation.
        boolean reopen = status == Status.RESOLVED
                || (status == Status.IGNORED && isSnoozeExpired(now));
        // Content and collectorId come from the new observation while id and firstSeen stay; on
        // reopen the status fields are cleared but statusChangedAt is set to now, recording when
        // the reopen happened. Example: IGNORED with snoozeUntil equal to now reopens, because an
        // instant not after now counts as expired, while IGNORED with no snooze stays IGNORED.
        return new Finding(
                id,
                observed.collectorId,
                observed.category,
                observed.type,
                observed.subject,
                observed.severity,
                observed.confidence,
                observed.evidence,
                observed.suggestedAction,
                firstSeen,
                now,
                reopen ? Status.OPEN : status,
                reopen ? null : statusReason,
                reopen ? null : snoozeUntil,
                reopen ? null : statusChangedBy,
                reopen ? now : statusChangedAt);
    }

    /** Returns an OPEN copy first and last seen at {@code now}, without any administration. */
    public Finding firstObservedAt(@NonNull Instant now) {
        // Unlike mergeObservation this also resets firstSeen, so the finding's history starts
        // again at now.
        return new Finding(
                id, collectorId, category, type, subject, severity, confidence, evidence,
                suggestedAction, now, now, Status.OPEN, null, null, null, null);
    }

    /** Returns a RESOLVED copy, used for a finding that is no longer observed. */
    public Finding resolved(@NonNull Instant now) {
        // lastSeen is kept as the last time the problem was actually seen; the reason is fixed,
        // snooze and attribution are cleared, and only statusChangedAt moves to now.
        return new Finding(
                id,
                collectorId,
                category,
                type,
                subject,
                severity,
                confidence,
                evidence,
                suggestedAction,
                firstSeen,
                lastSeen,
                Status.RESOLVED,
                "No longer observed",
                null,
                null,
                now);
    }

    /** Returns a copy with the given administrative status and attribution. */
    public Finding withStatus(
            @NonNull Status newStatus,
            @CheckForNull String reason,
            @CheckForNull Instant snooze,
            @CheckForNull String by,
            @NonNull Instant now) {
        // No transition rules are checked here, so any status may be set; the constructor still
        // redacts reason and by.
        return new Finding(
                id,
                collectorId,
                category,
                type,
                subject,
                severity,
                confidence,
                evidence,
                suggestedAction,
                firstSeen,
                lastSeen,
                newStatus,
                reason,
                snooze,
                by,
                now);
    }

    /** True when the snooze window has elapsed at {@code now}. */
    public boolean isSnoozeExpired(@NonNull Instant now) {
        // A null snoozeUntil never expires, and the boundary instant counts as expired: with
        // snoozeUntil at 10:00, a check at exactly 10:00 returns true.
        return snoozeUntil != null && !snoozeUntil.isAfter(now);
    }
}
