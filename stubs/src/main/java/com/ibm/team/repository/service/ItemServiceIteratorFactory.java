// Stand-in for the host: makes iterators that fetch items through IRepositoryItemService in pages.
package com.ibm.team.repository.service;

import java.util.NoSuchElementException;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ItemServiceIteratorFactory {

    public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

    private static final int PAGE_SIZE = 512;

    private ItemServiceIteratorFactory() {
    }

    /** Yields the items of the handles in order, fetching PAGE_SIZE of them per call; null for an item that cannot be fetched. */
    public IItemServiceIterator createFetchItemsIterator(IRepositoryItemService service, IItemHandle[] handles,
            String[] properties) {
        return new FetchItemsIterator(service, handles.clone(), properties);
    }

    private static final class FetchItemsIterator implements IItemServiceIterator {
        private final IRepositoryItemService service;
        private final IItemHandle[] handles;
        private final String[] properties;
        /** Index of the first handle of the current page. */
        private int pageStart;
        private IItem[] page = new IItem[0];
        private int indexInPage;

        FetchItemsIterator(IRepositoryItemService service, IItemHandle[] handles, String[] properties) {
            this.service = service;
            this.handles = handles;
            this.properties = properties;
        }

        @Override
        public boolean hasNext() {
            return pageStart + indexInPage < handles.length;
        }

        @Override
        public IItem next() throws TeamRepositoryException {
            if (!hasNext())
                throw new NoSuchElementException();
            if (indexInPage == page.length) {
                int start = pageStart + page.length;
                int size = Math.min(PAGE_SIZE, handles.length - start);
                IItemHandle[] pageHandles = new IItemHandle[size];
                System.arraycopy(handles, start, pageHandles, 0, size);
                page = service.fetchItems(pageHandles, properties);
                pageStart = start;
                indexInPage = 0;
            }
            return page[indexInPage++];
        }
    }
}
