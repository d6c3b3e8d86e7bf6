/*
 * Shows a grid built from JSON passed in the form's custom parameters "tableHeader" (objects with
 * id and optional name) and "tableData" (row objects keyed by header id). initialize registers the
 * plugin as both the column-creation and data-binding listener of one grid.
 * beforeCreateDataGridColumns then adds a text column per header entry, and dataGridBindData fills
 * rows. Both handlers parse the same header, so column keys and row value keys line up by header
 * id. The optional "firstColFixed" flag moves the first header's value into the seq column.
 */
package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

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

public class TableFormPlugin extends BaseFormPlugin implements DataGridBindDataListener, BeforeCreateDataGridColumnsListener {
    private static final String KEY_DATAGRID_AP = "datagridap";

    @Override
    public void initialize() {
        super.initialize();
        // The key must match the grid control on the form, or getControl finds nothing to attach
        // the listeners to.
        DataGrid dataGrid = getControl(KEY_DATAGRID_AP);
        dataGrid.addBeforeCreateDataGridColumnsListener(this);
        dataGrid.addBindDataListener(this);

    }

    @Override
    public void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tableHeader = (String)formShowParameter.getCustomParam("tableHeader");
        // Without a header no columns are added, and dataGridBindData also binds no rows, because
        // it requires the same parameter.
        if (StringUtils.isNotEmpty(tableHeader)){
            //将字段json变为Java对象
            JSONArray tableHeaderJa = JSONObject.parseArray(tableHeader);
            for (Object tableHeaderObj : tableHeaderJa) {

                JSONObject tableHeaderJo = (JSONObject)tableHeaderObj;
                //列集合
                List<DataGridColumn> dataGridColumns = event.getDataGridColumns();
                //添加文本列
                TextDataGridColumn column = new TextDataGridColumn();
                String id = tableHeaderJo.getString("id");
                String name = tableHeaderJo.getString("name");
                // A missing or empty name falls back to the id as the caption; for example
                // {"id":"qty"} gives a column captioned "qty".
                if (StringUtils.isEmpty(name)){
                    name = id;
                }
                column.setKey(id);
                column.setCaption(new LocaleString(name));
                //把列添加回去
                dataGridColumns.add(column);
            }
        }
    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        // 获取弹框参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tableHeader = (String)formShowParameter.getCustomParam("tableHeader");
        String tableData = (String)formShowParameter.getCustomParam("tableData");
        Object firstColFixedObj = formShowParameter.getCustomParam("firstColFixed");
        // An absent flag means false; any non-Boolean value would fail at the cast.
        boolean firstColFixed = firstColFixedObj != null ? (boolean)firstColFixedObj : false;

        if (StringUtils.isNotEmpty(tableData)){
            //将字段json变为Java对象
            JSONArray dataJa  = JSONArray.parseArray(tableData);
            List<Object> list = new ArrayList<>();
            // 获取构建器
            DataGridRowBuilder builder = e.getDataGridRowBuilder();
            if (StringUtils.isNotEmpty(tableHeader)){
                //将字段json变为Java对象
                JSONArray tableHeaderJa = JSONObject.parseArray(tableHeader);
                // Null entries in tableData are skipped but still use up an index, so rk
                // (zero-based) and seq (one-based) can have gaps.
                for (int i = 0; i < dataJa.size(); i++){
                    JSONObject rowJo = dataJa.getJSONObject(i);
                    if (rowJo != null){
                        DataGridRow row = builder.buildRow();
                        row.setValue("rk", i);
                        //序号从一开始
                        row.setValue("seq", i+1);
                        for (int j = 0; j < tableHeaderJa.size(); j++){
                            JSONObject tableHeaderJo = tableHeaderJa.getJSONObject(j);
                            String id = tableHeaderJo.getString("id");
                            Object value = rowJo.get(id);
                            // With firstColFixed set, the first header's value replaces the
                            // sequence number and its own column stays unset; for example headers
                            // [a,b] and row {a:"X",b:1} give seq "X" and b 1.
                            if (firstColFixed && j == 0){
                                row.setValue("seq", value);
                            }else {
                                row.setValue(id, value);
                            }
                        }
                        list.add(row.get());
                    }
                }
                // 绑定数据
                e.setData(list);
                e.addPostCol(new String[]{"rk"});
            }

        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * The method is left empty and does not call super, so no base new-data logic runs for this
     * form.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
