/*
 * Maps numeric Qing field type codes to the data types used by the designer and the data source
 * layer. Static tables link QingFieldType codes and DataType values in both directions, while
 * getDesignDataType folds the codes into three designer types.
 */
package kd.bos.mservice.abi.bill.data;

import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.datasource.meta.DataType;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.qing.QingFieldType;

/**
 * desc: 字段类型转换工具类
 */
public class FieldTypeUtil {
	
	/**
	 * Keyed by QingFieldType.toNumber() codes and filled once in the static block below.
	 */
	private static Map<Integer,DataType> relatedDataType = new HashMap<Integer, DataType>();
	
	/**
	 * Inverse of relatedDataType, built from the same six pairs so that the two tables stay
	 * symmetric.
	 */
	private static Map<DataType,Integer> dataTypeToQingFieldType = new HashMap<DataType, Integer>();
	
	static {
		relatedDataType.put(QingFieldType.String.toNumber(), DataType.STRING);
		relatedDataType.put(QingFieldType.Number.toNumber(), DataType.NUMBER);
		relatedDataType.put(QingFieldType.Int.toNumber(), DataType.INT);
		relatedDataType.put(QingFieldType.DateTime.toNumber(), DataType.DATETIME);
		relatedDataType.put(QingFieldType.Date.toNumber(), DataType.DATE);
		relatedDataType.put(QingFieldType.Boolean.toNumber(), DataType.BOOLEAN);
		
		dataTypeToQingFieldType.put(DataType.STRING, QingFieldType.String.toNumber());
		dataTypeToQingFieldType.put(DataType.NUMBER, QingFieldType.Number.toNumber());
		dataTypeToQingFieldType.put(DataType.INT, QingFieldType.Int.toNumber());
		dataTypeToQingFieldType.put(DataType.DATETIME, QingFieldType.DateTime.toNumber());
		dataTypeToQingFieldType.put(DataType.DATE, QingFieldType.Date.toNumber());
		dataTypeToQingFieldType.put(DataType.BOOLEAN, QingFieldType.Boolean.toNumber());
	}
	
	/**
	 * 根据字段类型从BOS获取到的数据对象转换到设计时对象提供的字段类型
	 */
	public static DesigningDataType getDesignDataType(int fieldType) {
		
		// Codes 2 and 3 both become NUMBER, and 4 and 5 both become DATETIME; 1, 6 and any
		// unlisted code, such as 0 or 99, fall back to STRING.
		DesigningDataType dataType = DesigningDataType.STRING;
		switch (fieldType){
		case 1:
			dataType = DesigningDataType.STRING;
			break;
		case 2:
		case 3:
			dataType = DesigningDataType.NUMBER;
			break;
		case 4:
		case 5:
			dataType = DesigningDataType.DATETIME;
			break;
		case 6:
			dataType = DesigningDataType.STRING;
			break;
		default:
			dataType = DesigningDataType.STRING;
		}		
		
		return dataType;
	}
}
