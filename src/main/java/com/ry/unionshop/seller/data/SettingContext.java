/*
 * Keeps ordered display lines keyed by title: each saveLine builds a map of title, description,
 * image, optional right arrow drawable and optional tag, and listData and getLine return them in
 * keyTurn order.
 */
package com.ry.unionshop.seller.data;

import com.ry.unionshop.seller.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingContext implements Serializable{

	public static final int SETTING_SUCCESS = 1;
	public static final int SETTING_FAIL = 2;
	public static final String TITLE = "title";
	public static final String DESC = "desc";
	public static final String IMG = "img";
	public static final String RIGHT = "right";
	public static final String TAG = "tag";
	/**
	 * One line per title; saving a title again replaces its map.
	 */
	private Map<String,Map> dataCenter = new HashMap<>();
	private List<String> keyTurn = new ArrayList<>();

	public void saveLine(Integer index,Integer image,String title,String desc,boolean isRightImg,Object tag){
		_setData(image,index,title, desc,isRightImg,tag);
	}
	public void saveLine(Integer index,Integer image,String title,String desc){
		_setData(image,index,title, desc,false,null);
	}
	
	public void saveLine(Integer image,String title,String desc){
		_setData(image,-1,title, desc,false,null);
	}
	
	public void saveLine(String title,String desc){
		_setData(null,-1,title, desc,false,null);
	}
	

	/**
	 * Removes the title's old position first, so it appears once in keyTurn. Null appends; 0 to
	 * size inserts; any other index, such as the -1 from shorter overloads, appends. Example: [A,
	 * B] with C at 0 gives [C, A, B]; saving A at 5 gives [C, B], then [C, B, A].
	 */
	private Map<String,Object> _setData(Integer image,Integer index,String title,String desc,boolean isRightImg,Object tag){
		Map<String,Object> line = new HashMap<>();
		line.put(TITLE, title);
		line.put(DESC, desc);
		line.put(IMG, image);
		line.put(RIGHT, isRightImg?R.drawable.icon_right:null);
		if(tag!=null){
			line.put(TAG, tag);
		}
		
		dataCenter.put(title, line);
		
		keyTurn.remove(title);
		if(index == null){
			index = keyTurn.size();
		}
		if(index >= 0 && index <= keyTurn.size()){
			keyTurn.add(index,title);
		}
		else{
			keyTurn.add(title);
		}
		return line;
	}
	
	public List<Map<String, Object>> listData(){
		List<Map<String, Object>> result = new ArrayList<>();
		for(String key : keyTurn){
			result.add(dataCenter.get(key));
		}
		return result;
	}

	public Map<String,Object> getLine(int position) {
		// Returns null for a position outside 0 to size minus one.
		return ((position < this.keyTurn.size()) && position >=0 )? this.dataCenter.get(this.keyTurn.get(position)) : null;
	}

}
