/*
 * Rebuilds DataSet select lists by field name. It reads a dataset's field names in order, removes
 * or appends names, and joins them into a comma-separated select string. changFiledDataType chains
 * these steps to cast one column and move it to the end. getDate separately parses "yyyy-MM-dd
 * HH:mm:ss" strings, ignoring single quotes.
 */
package kd.mmc.mrp.mservice.cps.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * DataSet 字段工具
 *
 */
public class FilterDUtils {

    /**
     * @Description 转换字段类型，转换后的字段移到末尾
     * @param dataSet
     * @param filedName
     * @param clazz
     * @return
     */
    public static <T> DataSet changFiledDataType(DataSet dataSet,String filedName,Class<T> clazz){
        // For fields a, b and c, casting b to Integer selects "a, c, cast(b as Integer)as b". The
        // class's simple name is used as the cast type. Only a field name that matches exactly is
        // removed.
        dataSet = dataSet.select(arraysToString(addFileds(removeFiled(getDataSetFieldArray(dataSet), filedName)
                , "cast(" + filedName + " as " + clazz.getSimpleName() + ")as " + filedName + "")));
        return dataSet;
    }

    public static String arraysToString(String[] sourceFileds){
        // Arrays.toString gives "[a, b]", and cutting off the first and last characters leaves "a,
        // b". An empty array becomes "".
        String arrayS = Arrays.toString(sourceFileds);
        return arrayS.substring(1,arrayS.length()-1);
    }

    /**
     * @Description 添加字段方法
     *              
     * @param source
     * @param addFiled
     * @return
     */
    public static String[] addFileds(String[] source,String... addFiled)  {
        // The result holds source first, then the added names, in the order given.
        return (String[])ArrayUtils.addAll(source,addFiled);
    }

    /**
     * @Description 日期格式转化
     *              
     * @param date
     * @return
     */
    public static Date getDate(String date){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A quoted value such as "'yyyy-MM-dd HH:mm:ss'" has its quotes removed and is trimmed
            // before parsing. A date with no time part fails the parse and is rethrown as
            // KDBizException.
            if (date.contains("'")) {
                //替换为空
                date = date.replaceAll("'", "").trim();
            }
            return simpleDateFormat.parse(date);
        }catch (ParseException e){
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("日期格式转化异常", "FilterDUtils_0", "mmc-mrp-report")));
        }
    }

    /**
     * @Description 获取字段数组
     *              
     * @param dataSet
     * @return
     */
    public static String[] getDataSetFieldArray(DataSet dataSet){
        Set<String> fileds = getDataSetField(dataSet);
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * @Description 移除字段
     *              
     * @param source
     * @param removeFileds
     * @return
     */
    public static String[] removeFiled(String[] source,String... removeFileds){
        // Every occurrence of a listed name is removed, and the other names keep their order.
        Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
        for (String removeFiled : removeFileds){
            removeFiledSet.add(removeFiled);
        }
        List<String> fileds = new ArrayList<>(source.length);
        for (String string : source) {
            if (!removeFiledSet.contains(string)){
                fileds.add(string);
            }
        }
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * @Description 获取对象字段
     * @param dataSet
     * @return
     */
    public static Set<String> getDataSetField(DataSet dataSet) {
        return getDataSetField(dataSet,true);
    }

    /**
     * @Description 获取对象字段，isLinked 为 true 时保持原字段顺序，否则按名称排序
     * @param dataSet
     * @return
     */
    public static Set<String> getDataSetField(DataSet dataSet,boolean isLinked) {
        Field[] fields = dataSet.getRowMeta().getFields();
        // LinkedHashSet keeps the dataset's field order, while TreeSet sorts the names. In both
        // cases a repeated name is kept once.
        Set<String> fs = isLinked ? new LinkedHashSet<>(fields.length) :new TreeSet<>();
        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            fs.add(fieldName);
        }
        return fs;
    }
}
