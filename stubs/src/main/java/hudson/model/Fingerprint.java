/*
 * Stand-in for Jenkins core's hudson.model.Fingerprint: when something was first seen, which builds
 * of which jobs used it, and the facets plugins attached to it.
 */
package hudson.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jenkins.model.FingerprintFacet;

public class Fingerprint {

    /** Build numbers of one job; {@link #max()} is one past the highest. */
    public static final class RangeSet {
        private final TreeSet<Integer> numbers = new TreeSet<>();

        public void add(int n) {
            numbers.add(n);
        }

        public boolean isEmpty() {
            return numbers.isEmpty();
        }

        public int max() {
            return numbers.isEmpty() ? 0 : numbers.last() + 1;
        }
    }

    private final Date timestamp;
    private final Map<String, RangeSet> usages = new TreeMap<>();
    private final List<FingerprintFacet> facets = new ArrayList<>();

    public Fingerprint(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** Full names of the jobs with recorded use. */
    public List<String> getJobs() {
        return new ArrayList<>(usages.keySet());
    }

    public RangeSet getRangeSet(String jobFullName) {
        RangeSet r = usages.get(jobFullName);
        return r == null ? new RangeSet() : r;
    }

    public void addFor(Run<?, ?> build) {
        usages.computeIfAbsent(build.getParent().getFullName(), k -> new RangeSet()).add(build.getNumber());
    }

    public Collection<FingerprintFacet> getFacets() {
        return facets;
    }
}
