package kd.ai.ids.core.service;

/** Labels of this installation. */
public interface ILabelService {

    String getPlatformCode();
}
