/*
 * Mutable value holder with getter/setter pairs over string fields and one Integer; the accessors
 * only store and return the field. PDP_gallery fills sku and as_is_page through setb from each row
 * of its list query and reads them back in the export loop.
 */
package com.lge.dam;

public class poiVO {

    private String as_is_comp;
    private String to_be_comp;
    private String to_be_attr;
    private String val;
    private String adobe_val;
    private String comp_order;
    /**
     * Boxed Integer, so unlike a primitive int it can be left null.
     */
    private Integer excel_order;
    private String max_attr;
    private String repli_flag;
    private String repli_attr;
    /**
     * Set from the list query's sku column; PDP_gallery passes it to excelEx as pageHeader, which
     * names the output file and sheet.
     */
    private String sku;
    /**
     * Set from the list query's model_id column; excelEx binds it as the model_id parameter of its
     * gallery query.
     */
    private String as_is_page;

    public String getAs_is_comp() {
        return as_is_comp;
    }

    public void setAs_is_comp(String as_is_comp) {
        this.as_is_comp = as_is_comp;
    }

    public String getTo_be_comp() {
        return to_be_comp;
    }

    public void setTo_be_comp(String to_be_comp) {
        this.to_be_comp = to_be_comp;
    }

    public String getTo_be_attr() {
        return to_be_attr;
    }

    public void setTo_be_attr(String to_be_attr) {
        this.to_be_attr = to_be_attr;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getAdobe_val() {
        return adobe_val;
    }

    public void setAdobe_val(String adobe_val) {
        this.adobe_val = adobe_val;
    }

    public String getComp_order() {
        return comp_order;
    }

    public void setComp_order(String comp_order) {
        this.comp_order = comp_order;
    }

    public Integer getExcel_order() {
        return excel_order;
    }

    public void setExcel_order(Integer excel_order) {
        this.excel_order = excel_order;
    }

    public String getMax_attr() {
        return max_attr;
    }

    public void setMax_attr(String max_attr) {
        this.max_attr = max_attr;
    }

    public String getRepli_flag() {
        return repli_flag;
    }

    public void setRepli_flag(String repli_flag) {
        this.repli_flag = repli_flag;
    }

    public String getRepli_attr() {
        return repli_attr;
    }

    public void setRepli_attr(String repli_attr) {
        this.repli_attr = repli_attr;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getAs_is_page() {
        return as_is_page;
    }

    public void setAs_is_page(String as_is_page) {
        this.as_is_page = as_is_page;
    }
}
