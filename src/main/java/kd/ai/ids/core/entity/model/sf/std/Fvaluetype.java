package kd.ai.ids.core.entity.model.sf.std;

public class Fvaluetype extends Fpricefield {
}
