/*
 * One product entry of an image request: name, code, plu and image URL strings, with Lombok
 * accessors and toString.
 */
package com.mitator.fresh.image.client.sdk.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class FreshImageVM implements Serializable {

    private String name;
    private String code;
    private String plu;
    private String imageUrl;


}
