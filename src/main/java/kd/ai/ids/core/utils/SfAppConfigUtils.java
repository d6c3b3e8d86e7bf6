package kd.ai.ids.core.utils;

import java.util.List;

import kd.ai.ids.core.entity.model.sf.std.AppConfig;
import kd.ai.ids.core.entity.model.sf.std.Fdatasources;
import kd.ai.ids.core.entity.model.sf.std.Fdim;
import kd.ai.ids.core.entity.model.sf.std.Fschemetemplate;

/** Lookups in the sales-forecast app configuration. */
public final class SfAppConfigUtils {
    private SfAppConfigUtils() {
    }

    /** The last dimension of a data source's scheme template, or null. */
    public static Fdim getLastDim(AppConfig appConfig, String fdatasource, String fschemetemplate) {
        Fschemetemplate template = findSchemeTemplate(appConfig, fdatasource, fschemetemplate);
        List<Fdim> dims = template == null ? null : template.getFdim();
        return dims == null || dims.isEmpty() ? null : dims.get(dims.size() - 1);
    }

    /** The scheme template of a data source (fids compared ignoring case), or null. */
    public static Fschemetemplate findSchemeTemplate(AppConfig appConfig, String fdatasource, String fschemetemplate) {
        if (appConfig == null || appConfig.getFdatasources() == null) {
            return null;
        }
        for (Fdatasources ds : appConfig.getFdatasources()) {
            if (ds.getFid() != null && ds.getFid().equalsIgnoreCase(fdatasource) && ds.getFschemetemplate() != null) {
                for (Fschemetemplate template : ds.getFschemetemplate()) {
                    if (template.getFid() != null && template.getFid().equalsIgnoreCase(fschemetemplate)) {
                        return template;
                    }
                }
            }
        }
        return null;
    }
}
