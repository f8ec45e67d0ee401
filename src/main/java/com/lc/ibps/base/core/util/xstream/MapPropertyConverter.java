/*
 * Converts any Map to and from XML for XStream. Each entry is written as a child element named
 * after its key, with its value as text. Reading gathers the child elements back into a map. Keys
 * and values pass through String.valueOf on write, so read-back always yields String keys and
 * values.
 */
package com.lc.ibps.base.core.util.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 属性转换器：每项写为以键命名的子元素，值为其文本，如 &lt;maxActive&gt;20&lt;/maxActive&gt;
 */
public class MapPropertyConverter extends AbstractCollectionConverter {

	public MapPropertyConverter(Mapper mapper) {
		super(mapper);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		return type != null && Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(String.valueOf(entry.getKey()));
			// A null value is written as an empty element, so it reads back as an empty string
			// rather than null.
			writer.setValue(entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// LinkedHashMap keeps the document's element order; a repeated element name keeps the last
		// value but the first position.
		Map<String, String> map = new LinkedHashMap<>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			map.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		return map;
	}
}
