/*
 * Builds the rows of an ECG index list as string maps, each tagged by "ContentType" as
 * measComposite, rrSpread, hr_age or indexResult. Each set method appends rows and returns the
 * builder, so rows appear in call order, and build returns the accumulated list itself rather than
 * a copy.
 */
package com.meldarix.ecgbox.utility;

import com.meldarix.ecgbox.database.ECGIndexResultDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用於處理 ECG 指標顯示列表的資料
 *
 */
public class ECGIndexDataBuilder {

    /**
     * Returned directly by build, so set calls made after build still change the list the caller
     * holds.
     */
    private final List<Map<String,String>> list;

    public ECGIndexDataBuilder(){
       list = new ArrayList<>();
       list.clear();
    }

    public ECGIndexDataBuilder setMeasCompositeIndexData(ECGMeasCompositeIndexDataEntity measCompositeIndexDataEntity){
        // No locale is given, so the decimal separator follows the default locale; the
        // String.format calls below fix only the template. "#.#" keeps at most one decimal and
        // "#.##" at most two, dropping trailing zeros: 42.36 gives "42.4", 3.0 gives "3", 1.234
        // gives "1.23".
        DecimalFormat df_N = new DecimalFormat("#.#");
        DecimalFormat df_NN = new DecimalFormat("#.##");

        String SDNN = df_N.format(measCompositeIndexDataEntity.getSdnn());
        String SDNN_Ratio = df_NN.format(measCompositeIndexDataEntity.getSdnnRatio());
        // Puts the value over its ratio in brackets, e.g. "42.4\n(1.23)"; HF, LF, LF_HF and
        // LF_Percent follow the same pattern.
        SDNN = String.format(Locale.US,"%s\n(%s)",SDNN,SDNN_Ratio);

        String HF = df_N.format(measCompositeIndexDataEntity.getHF());
        String HF_Ratio = df_NN.format(measCompositeIndexDataEntity.getHFRatio());
        HF = String.format(Locale.US,"%s\n(%s)",HF,HF_Ratio);

        String LF = df_N.format(measCompositeIndexDataEntity.getLF());
        String LF_Ratio = df_NN.format(measCompositeIndexDataEntity.getLFRatio());
        LF = String.format(Locale.US,"%s\n(%s)",LF,LF_Ratio);

        String LF_HF = df_N.format(measCompositeIndexDataEntity.getLFHF());
        String LF_HF_Ratio = df_NN.format(measCompositeIndexDataEntity.getLFHFRatio());
        LF_HF = String.format(Locale.US,"%s\n(%s)",LF_HF,LF_HF_Ratio);

        String LF_Percent = df_N.format(measCompositeIndexDataEntity.getLFPercent());
        String LF_Percent_Ratio = df_NN.format(measCompositeIndexDataEntity.getLFPercentRatio());
        LF_Percent = String.format(Locale.US,"%s\n(%s)",LF_Percent,LF_Percent_Ratio);

        // Stored unformatted, unlike the numeric fields.
        String ansType = measCompositeIndexDataEntity.getAnsType();

        Map<String,String> item = new HashMap<>();
        item.put("ContentType","measComposite");
        item.put("SDNN",SDNN);
        item.put("HF",HF);
        item.put("LF",LF);
        item.put("LF_HF",LF_HF);
        item.put("LF_Percent",LF_Percent);
        item.put("ansType",ansType);

        list.add(item);

        return this;
    }

    public ECGIndexDataBuilder setRRSpreadData(ECGMeasCompositeIndexDataEntity measCompositeIndexDataEntity, int rr){
        // Math.round rounds halves up, so 72.5 becomes 73 and 72.4 becomes 72.
        int value = Math.round(measCompositeIndexDataEntity.getRRSpread());
        // The standard comes from the caller, not from the entity.
        int standard = rr;
        String IHB_Symptomatic = measCompositeIndexDataEntity.getIhb();

        Map<String,String> item = new HashMap<>();
        item.put("ContentType","rrSpread");
        item.put("rrSpread_value",String.valueOf(value));
        item.put("rrSpread_standard",String.valueOf(standard));
        item.put("rrSpread_IHB",IHB_Symptomatic);

        list.add(item);

        return this;
    }

    public ECGIndexDataBuilder setHrAndAgeData(ECGMeasCompositeIndexDataEntity measCompositeIndexDataEntity){
        // Heart rate and HRV age are both rounded to whole numbers, e.g. 64.5 becomes 65.
        int hr = Math.round(measCompositeIndexDataEntity.getHeartRate());
        int age = Math.round(measCompositeIndexDataEntity.getHRVAge());


        Map<String,String> item = new HashMap<>();
        item.put("ContentType","hr_age");
        item.put("hr",String.valueOf(hr));
        item.put("age",String.valueOf(age));

        list.add(item);

        return this;
    }

    /**
     * 依據功能名稱與Setting參數，排列指標資料
     * @param dataEntityMap               指標相關的資料(Key:IndexResultTypeId)
     * @param indexParam                  功能名稱 or Setting參數
     * @return                            this
     */
    public ECGIndexDataBuilder setIndexResultData(Map<Integer, ECGIndexResultDataEntity> dataEntityMap, String indexParam){
        // "HCare" lists twelve fixed type ids in this set order; any id missing from the map adds
        // no row.
        if("HCare".equals(indexParam)){
            addIndexResultDataToList(false,dataEntityMap.get(3),list);
            addIndexResultDataToList(false,dataEntityMap.get(7),list);
            addIndexResultDataToList(false,dataEntityMap.get(1),list);
            addIndexResultDataToList(false,dataEntityMap.get(2),list);
            addIndexResultDataToList(false,dataEntityMap.get(10),list);
            addIndexResultDataToList(false,dataEntityMap.get(12),list);
            addIndexResultDataToList(false,dataEntityMap.get(4),list);
            addIndexResultDataToList(false,dataEntityMap.get(5),list);
            addIndexResultDataToList(false,dataEntityMap.get(6),list);
            addIndexResultDataToList(false,dataEntityMap.get(8),list);
            addIndexResultDataToList(false,dataEntityMap.get(9),list);
            addIndexResultDataToList(false,dataEntityMap.get(11),list);
        }else{
            try{
                // Any other value is parsed as JSON; text that is not JSON throws and falls
                // through to the six-id default below.
                JSONObject jsonObject = new JSONObject(indexParam);
                if(jsonObject.has("index")){             //使用 Setting
                    // Rows follow the order of ids in the array, and a repeated id adds the same
                    // entity twice.
                    JSONArray jsonArray = jsonObject.getJSONArray("index");
                    for(int i=0,j=jsonArray.length();i<j;i++){
                        int index = jsonArray.getInt(i);
                        addIndexResultDataToList(false,dataEntityMap.get(index),list);
                    }

                    // Returning here keeps the default rows below from being added as well.
                    return this;
                }else if(jsonObject.has("newIndex")){    //使用 New 方式

                    // Adds every entity with isCustom true, in the map's own iteration order.
                    for(Map.Entry<Integer, ECGIndexResultDataEntity> entry :dataEntityMap.entrySet()){
                        addIndexResultDataToList(true,entry.getValue(),list);
                    }

                    return this;
                }
            }catch (Exception e){
                // If parsing fails partway through the "index" array, the rows already added stay
                // and the default rows are appended after them.
                e.printStackTrace();
            }
            // Reached when parsing failed or the JSON had neither "index" nor "newIndex"; it shows
            // the first six ids of the HCare order.
            addIndexResultDataToList(false,dataEntityMap.get(3),list);
            addIndexResultDataToList(false,dataEntityMap.get(7),list);
            addIndexResultDataToList(false,dataEntityMap.get(1),list);
            addIndexResultDataToList(false,dataEntityMap.get(2),list);
            addIndexResultDataToList(false,dataEntityMap.get(10),list);
            addIndexResultDataToList(false,dataEntityMap.get(12),list);

        }

        return this;
    }

    /**
     * 新增指標相關的資料
     * @param isCustom      是否使用自訂方式
     * @param dataEntity    指標相關的資料
     * @param list          顯示列表的資料集合
     */
    private void addIndexResultDataToList(boolean isCustom, ECGIndexResultDataEntity dataEntity, List<Map<String,String>> list){
        // A null entity, such as one for an id absent from the map, adds no row.
        if(dataEntity==null)
            return;

        Map<String,String> item = new HashMap<>();
        item.put("ContentType","indexResult");
        // Stored as the string "true" or "false".
        item.put("isCustom",String.valueOf(isCustom));
        // The entity's IndexParamTypeId, IndexTypeName and IndexName fill indexId, indexName and
        // indexResultName respectively.
        item.put("indexId",String.valueOf(dataEntity.getIndexParamTypeId()));
        item.put("indexName",dataEntity.getIndexTypeName());
        item.put("indexResultName",dataEntity.getIndexName());
        item.put("indexValue",String.valueOf(dataEntity.getIndexValue()));
        item.put("indexUnit",dataEntity.getIndexUnit());

        list.add(item);
    }

    public List<Map<String,String>> build(){
        return list;
    }

}
