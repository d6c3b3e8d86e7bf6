/*
 * Names a dataset field type by extending PlainField without adding members.
 */
package kd.ai.ids.core.query.gpe;

import kd.ai.ids.core.entity.model.gpe.PlainField;

public class DatasetField extends PlainField {
}
