/*
 * A time-granularity option that adds nothing to Fpricefield's fid, fname and fisdefault.
 */
package kd.ai.ids.core.entity.model.sf.std;

public class Ftimegranularity extends Fpricefield {
}
