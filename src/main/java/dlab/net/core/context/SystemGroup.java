package dlab.net.core.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 하나의 gwId 에 속한 시스템 목록 (적재 순서 유지, round robin 선택)
 */
public class SystemGroup implements Iterable<SystemInfo> {

	private final List<SystemInfo> systemList = new ArrayList<>();

	private final AtomicInteger cursor = new AtomicInteger();

	// filled only while loading; a reload builds new groups
	public void addSystem(SystemInfo systemInfo) {
		systemList.add(systemInfo);
	}

	public int size() {
		return systemList.size();
	}

	public boolean hasAvailSystem() {
		for (SystemInfo systemInfo : systemList) {
			if ("N".equals(systemInfo.getStopYn())) {
				return true;
			}
		}
		return false;
	}

	// callers check hasAvailSystem first, so the list is not empty
	public SystemInfo getNextSystem() {
		return systemList.get(Math.floorMod(cursor.getAndIncrement(), systemList.size()));
	}

	@Override
	public Iterator<SystemInfo> iterator() {
		return systemList.iterator();
	}
}
