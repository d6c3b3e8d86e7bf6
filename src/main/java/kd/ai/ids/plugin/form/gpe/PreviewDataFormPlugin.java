/*
 * Builds a read-only preview grid whose columns and rows come from the JSON text passed in the
 * form's custom parameters. Both grid callbacks reread the "fields" parameter, a JSON array parsed
 * into PlainField objects, so column keys and row value keys stay the same. Rows come from the
 * "data" parameter, a JSON array of objects looked up by each field key. After the form's data is
 * created, two flex panels are hidden, leaving the grid.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.column.TextDataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

import org.apache.commons.lang3.StringUtils;

public class PreviewDataFormPlugin extends BaseFormPlugin implements DataGridBindDataListener, BeforeCreateDataGridColumnsListener{

    /**
     * Keys of the two flex panels hidden in afterCreateNewData.
     */
    private static final String KEY_FLEX_EMPTY = "flexempty";
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";

    private static final String KEY_DATAGRID_AP = "datagridap";


    @Override
    public void initialize() {
        super.initialize();

        // Registering here lets the grid call this plugin both when it creates its columns and
        // when it binds its rows.
        DataGrid dataGrid = this.getControl(KEY_DATAGRID_AP);
        dataGrid.addBeforeCreateDataGridColumnsListener(this);
        dataGrid.addBindDataListener(this);
    }


    @Override
    public void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event){

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fields = (String)formShowParameter.getCustomParam("fields");

        // With a null or empty "fields" parameter no columns are added.
        if(StringUtils.isNotEmpty(fields)){
            List<PlainField> plainFieldList = JSONObject.parseArray(fields, PlainField.class);

            for(PlainField plainField : plainFieldList){

                // Each pass fetches the event's column list and appends one text column to it, so
                // columns appear in the order of the field array.
                List<DataGridColumn> dataGridColumns = event.getDataGridColumns();
                TextDataGridColumn column = new TextDataGridColumn();

                String fieldKey = plainField.getFieldKey();
                String displayName = plainField.getDisplayName();

                // The caption falls back to the key, so a field with key "amount" and an empty
                // display name gets the caption "amount".
                if (StringUtils.isEmpty(displayName)){
                    displayName = fieldKey;
                }

                column.setKey(fieldKey);
                column.setCaption(new LocaleString(displayName));
                dataGridColumns.add(column);
            }
        }

    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e){

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fields = (String)formShowParameter.getCustomParam("fields");
        String data = (String)formShowParameter.getCustomParam("data");

        // Rows are set only when both "data" and "fields" are non-empty; with data but no fields,
        // setData is never called.
        if (StringUtils.isNotEmpty(data)){
            JSONArray dataJa = JSONArray.parseArray(data);
            List<Object> list = new ArrayList<>();
            // The index follows the loop counter, so the third JSON row gets rk 2 and seq 3.
            int index = 0;
            DataGridRowBuilder builder = e.getDataGridRowBuilder();

            if(StringUtils.isNotEmpty(fields)){
                List<PlainField> plainFieldList = JSONObject.parseArray(fields, PlainField.class);

                for(int i = 0; i < dataJa.size(); i++){
                    JSONObject rowJo = dataJa.getJSONObject(i);
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk", index);
                    row.setValue("seq", index+1);

                    for(PlainField plainField : plainFieldList){
                        String fieldKey = plainField.getFieldKey();
                        // Only keys listed in the field array are copied; a key absent from the
                        // row JSON yields a null cell value, and extra keys in the row are
                        // ignored.
                        row.setValue(fieldKey, rowJo.get(fieldKey));
                    }

                    list.add(row.get());
                    index++;
                }

                e.setData(list);
                e.addPostCol(new String[]{"rk"});
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void createNewData(BizDataEventArgs e) {}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Hides both flex panels once the form's data has been created.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY});

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fschemeid = (String)formShowParameter.getCustomParam("fschemeid");

        log.info("");

    }
}
