package com.sdk.defigard.demoapp.models;

import com.google.gson.annotations.SerializedName;

/**
 * Information - 데이터 정보 모델 클래스
 * 
 * 측정값을 노드 서버 전송 형식으로 표현하는 데이터 모델입니다.
 * REST API 전송 시 JSON 직렬화를 위해 사용됩니다.
 */
public class Information {
    
    /**
     * 기기 타입 ID (고정값 1)
     */
    @SerializedName("DeviceTypeId")
    public int deviceTypeId = 1;
    
    /**
     * 데이터 타입을 나타내는 키 값
     * 노드 서버에서 데이터 종류를 구분하는 데 사용됨
     */
    @SerializedName("Key")
    public String key;
    
    /**
     * 실제 측정 데이터 값
     * Object 타입으로 다양한 데이터 타입 지원 (Integer, Float, String 등)
     */
    @SerializedName("Value")
    public Object value;
    
    /**
     * 디바이스 시리얼 번호
     */
    @SerializedName("SerialNumber")
    public String serialNumber;

    /**
     * Information 클래스 생성자
     * 
     * @param key 데이터 타입 키
     * @param value 실제 측정 데이터 값 (Integer, Float, String 등)
     * @param serialNumber 디바이스 시리얼 번호
     */
    public Information(String key, Object value, String serialNumber) {
        // deviceTypeId is not taken as a parameter, so every instance carries the field default of
        // 1 unless a caller reassigns the public field afterwards.
        this.key = key;
        // Gson serializes value by its runtime type, so an Integer, Float or String each keeps its
        // own JSON form under "Value".
        this.value = value;
        this.serialNumber = serialNumber;
    }
}
