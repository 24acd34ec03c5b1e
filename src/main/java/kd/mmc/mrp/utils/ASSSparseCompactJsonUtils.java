/*
 * Stores a series of per-period demand, supply and shortage figures as Base64 text. compress drops
 * all-zero periods, writes each remaining period as a positional JSON array, GZIPs the UTF-8 text
 * and Base64-encodes it, and decompress reverses those three steps into a map keyed by seq.
 * getDataRange builds on decompress and refills the dropped periods with zeros for a requested seq
 * range. The hasEndDate flag must match between write and read, because it shifts the index of
 * every quantity by one.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 稀疏紧凑JSON格式工具类
 * <p>
 * 使用数组替代对象，省去JSON键名，减小JSON体积
 * 过滤全0条目，不影响读取
 * 最终使用GZIP压缩
 *
 * <pre>
 * 示例（带完整日期，无结束日期）：[1,"2025-01-15",100,50,-50]
 * 示例（带完整日期，有结束日期）：[1,"2025-01-13","2025-01-19",100,50,-50]（周）
 * 示例（带完整日期，有结束日期）：[1,"2025-01-01","2025-01-31",100,50,-50]（月）
 * 数组索引：0=序号(seq), 1=开始日期, [2=结束日期], 日时为[2]周、月时为[3]demand需求量, ...supply供给量, ...shortage负差量
 * </pre>
 */
public class ASSSparseCompactJsonUtils {

    private ASSSparseCompactJsonUtils() {
    }

    // ==================== 公共API ====================

    /**
     * 压缩存储：将周期数据列表序列化为稀疏紧凑JSON，并GZIP压缩后返回Base64编码字符串
     * <p>
     * 注意：全0条目将被过滤，不参与序列化
     * </p>
     *
     * @param dataList   周期数据列表
     * @param hasEndDate 是否需要结束日期（日：false；周、月：true）
     * @return Base64编码的GZIP压缩字符串
     */
    public static String compress(List<PeriodData> dataList, boolean hasEndDate) {
        // 1. 构建稀疏紧凑JSON数组（自动过滤全0条目）
        JSONArray jsonArray = buildSparseCompactJson(dataList, hasEndDate);

        // 2. 使用GZIP压缩
        String jsonStr = jsonArray.toJSONString();
        // An empty or all-zero list still produces the text [], so this input is never empty and
        // the output is always a real GZIP stream.
        byte[] compressed = gzipCompress(jsonStr);

        // 3. Base64编码，便于存储到文本字段
        return Base64.getEncoder().encodeToString(compressed);
    }

    /**
     * 解压读取：将压缩字符串解压并解析为周期数据Map
     * <p>
     * 返回的Map中不包含全0条目（因为存储时已过滤）
     * </p>
     *
     * @param base64Str  Base64编码的GZIP压缩字符串
     * @param hasEndDate 是否需要结束日期（日：false；周、月：true）
     * @return 周期数据Map（key为序号，value为PeriodData，不含全0数据）
     */
    public static Map<Integer, PeriodData> decompress(String base64Str, boolean hasEndDate) {
        // Null or empty input gives an empty map without decoding. An all-zero list passed through
        // compress also reads back as an empty map.
        if (base64Str == null || base64Str.isEmpty()) {
            return new LinkedHashMap<>(0);
        }

        // 1. Base64解码
        byte[] compressed = Base64.getDecoder().decode(base64Str);

        // 2. GZIP解压缩
        String jsonStr = gzipDecompress(compressed);

        // 3. 解析稀疏紧凑JSON数组
        JSONArray jsonArray = JSON.parseArray(jsonStr);
        // By this point, malformed Base64 would already have thrown IllegalArgumentException from
        // the decoder, and corrupt GZIP data a RuntimeException from gzipDecompress.
        return parseSparseCompactJson(jsonArray, hasEndDate);
    }

    /**
     * 读取指定范围的数据
     *
     * @param base64Str  Base64编码的GZIP压缩字符串
     * @param hasEndDate 是否需要结束日期（日：false；周、月：true）
     * @param startSeq   起始序号
     * @param endSeq     结束序号
     * @return 指定范围的数据Map
     */
    public static Map<Integer, PeriodData> getDataRange(String base64Str, boolean hasEndDate, int startSeq, int endSeq) {
        Map<Integer, PeriodData> allData = decompress(base64Str, hasEndDate);
        Map<Integer, PeriodData> result = new LinkedHashMap<>(16);
        // Every seq from startSeq to endSeq inclusive appears in ascending order, and the result
        // is empty if startSeq > endSeq. Example: stored seqs 2 and 5 with range 1..5 give five
        // entries, with 1, 3 and 4 zero-filled.
        for (int seq = startSeq; seq <= endSeq; seq++) {
            PeriodData data = allData.get(seq);
            if (data != null) {
                result.put(seq, data);
            } else {
                // 缺失的序号填充零值
                PeriodData defaultData = new PeriodData();
                defaultData.setSeq(seq);
                defaultData.setDemand(BigDecimal.ZERO);
                defaultData.setSupply(BigDecimal.ZERO);
                defaultData.setShortage(BigDecimal.ZERO);
                result.put(seq, defaultData);
            }
        }
        return result;
    }

    /**
     * GZIP压缩字符串
     *
     * @param data 待压缩字符串
     * @return 压缩后的字节数组
     */
    public static byte[] gzipCompress(String data) {
        // Null or empty text gives a zero-length array rather than a GZIP stream with a header,
        // and gzipDecompress maps that back to an empty string.
        if (data == null || data.isEmpty()) {
            return new byte[0];
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
            // finish writes the GZIP trailer into bos before its bytes are taken. The
            // try-with-resources close runs only after the return value is built, so without this
            // call the bytes would be cut short.
            gzip.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("GZIP compress failed", e);
        }
    }

    /**
     * GZIP解压缩
     *
     * @param compressed 压缩后的字节数组
     * @return 解压后的字符串
     */
    public static String gzipDecompress(byte[] compressed) {
        if (compressed == null || compressed.length == 0) {
            return "";
        }
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
             GZIPInputStream gzip = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Reads in 1 KB chunks until end of stream, so the buffer size does not limit the
            // output size.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzip.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Bytes are decoded as UTF-8 only after all chunks are joined, so multi-byte
            // characters split across chunk borders stay intact.
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new RuntimeException("GZIP decompress failed", e);
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 构建稀疏紧凑JSON数组
     * <p>
     * 过滤全0条目，不参与序列化
     * </p>
     *
     * @param dataList   周期数据列表
     * @param hasEndDate 是否需要结束日期（日：false；周、月：true）
     * @return 稀疏紧凑JSON数组
     */
    static JSONArray buildSparseCompactJson(List<PeriodData> dataList, boolean hasEndDate) {
        JSONArray result = new JSONArray();
        if (dataList == null || dataList.isEmpty()) {
            return result;
        }

        for (PeriodData data : dataList) {
            // 过滤全0条目，不参与序列化
            if (isAllZero(data)) {
                // isAllZero treats null quantities as zero, so an entry whose three quantities are
                // all null is dropped as well.
                continue;
            }

            JSONArray item = new JSONArray();
            item.add(data.getSeq());
            // The date is written as the stored string. With hasEndDate, endDate follows at index
            // 2 and pushes demand to index 3.
            item.add(data.getDate());
            if (hasEndDate) {
                item.add(data.getEndDate());
            }
            item.add(data.getDemand());
            item.add(data.getSupply());
            item.add(data.getShortage());
            result.add(item);
        }
        return result;
    }

    /**
     * 解析稀疏紧凑JSON数组
     *
     * @param jsonArray  稀疏紧凑JSON数组
     * @param hasEndDate 是否有结束日期（日：false；周、月：true）
     * @return 周期数据Map
     */
    static Map<Integer, PeriodData> parseSparseCompactJson(JSONArray jsonArray, boolean hasEndDate) {
        Map<Integer, PeriodData> result = new LinkedHashMap<>(16);
        if (jsonArray == null || jsonArray.isEmpty()) {
            return result;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            // Each element must be an array in the layout written by buildSparseCompactJson. The
            // running idx keeps endDate and the quantities aligned with hasEndDate.
            JSONArray item = jsonArray.getJSONArray(i);
            PeriodData data = new PeriodData();
            int idx = 0;
            data.setSeq(item.getIntValue(idx++));
            data.setDate(item.getString(idx++));
            if (hasEndDate) {
                data.setEndDate(item.getString(idx++));
            }
            data.setDemand(item.getBigDecimal(idx++));
            data.setSupply(item.getBigDecimal(idx++));
            data.setShortage(item.getBigDecimal(idx++));
            // Entries are keyed by seq. A repeated seq keeps the last entry's values but stays at
            // the first entry's position in the LinkedHashMap.
            result.put(data.getSeq(), data);
        }
        return result;
    }

    /**
     * 判断是否为全0条目
     */
    private static boolean isAllZero(PeriodData data) {
        // compareTo is used instead of equals so that values such as 0.00 count as zero;
        // BigDecimal.equals treats 0.00 and 0 as different.
        BigDecimal demand = data.getDemand() != null ? data.getDemand() : BigDecimal.ZERO;
        BigDecimal supply = data.getSupply() != null ? data.getSupply() : BigDecimal.ZERO;
        BigDecimal shortage = data.getShortage() != null ? data.getShortage() : BigDecimal.ZERO;
        return demand.compareTo(BigDecimal.ZERO) == 0
                && supply.compareTo(BigDecimal.ZERO) == 0
                && shortage.compareTo(BigDecimal.ZERO) == 0;
    }

    // ==================== 内部类 ====================

    /**
     * 周期数据结构
     * <p>
     * - 日时date=具体日期yyyy-MM-dd，endDate为null
     * - 周时date=周开始日期，endDate=周结束日期
     * - 月时date=月开始日期，endDate=月结束日期
     * </p>
     */
    public static class PeriodData {
        /** 周期序号（1~365/1~105/1~24） */
        private int seq;
        /** 日期：日时为具体日期yyyy-MM-dd，周时为周开始日期，月时为月开始日期 */
        private String date;
        /** 结束日期：日周期为null，周时为周结束日期，月时为月结束日期 */
        private String endDate;
        /** 需求量 */
        private BigDecimal demand;
        /** 供给量 */
        private BigDecimal supply;
        /** 负差量 */
        private BigDecimal shortage;

        /**
         * Plain mutable holder with no validation. seq is a primitive and defaults to 0, while the
         * dates and quantities default to null.
         */
        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public BigDecimal getDemand() {
            return demand;
        }

        public void setDemand(BigDecimal demand) {
            this.demand = demand;
        }

        public BigDecimal getSupply() {
            return supply;
        }

        public void setSupply(BigDecimal supply) {
            this.supply = supply;
        }

        public BigDecimal getShortage() {
            return shortage;
        }

        public void setShortage(BigDecimal shortage) {
            this.shortage = shortage;
        }

    }
}
