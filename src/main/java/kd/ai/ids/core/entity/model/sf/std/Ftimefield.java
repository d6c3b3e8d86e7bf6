/*
 * A time-field option with only fid, fname and fisdefault, inherited from Fpricefield.
 */
package kd.ai.ids.core.entity.model.sf.std;

public class Ftimefield extends Fpricefield {
}
