package kd.ai.ids.core.service;

import kd.ai.ids.core.entity.model.DataScore;

/** Counts and scores the host records of an entity. */
public interface IDataQualityService {

    int count(String entityNumber);

    DataScore calcScore(String entityNumber);
}
