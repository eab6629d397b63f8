/**
 * A grid A* search over a row-major tile map. setup stores the map and allocates 3000-slot arrays,
 * so it must run before findPath, and width times height must fit in them. findPath expands nodes
 * from a doubly linked open list that is kept sorted by cost so far plus an octile distance
 * estimate, and marks closed nodes with cost -1. It rejects blocked tiles and diagonal moves past
 * a blocked side, and it adds a turn penalty when the direction changes. It then stores the path
 * goal-first through cameFrom links; when no path exists, getPathLength returns 0.
 */
final class PathFinder {
    private static int[] DIRECTION_OFFSETS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    private short[] cameFrom;
    private short[] openPrev;
    private short[] openNext;
    private short[] costSoFar;
    private short[] heuristic;
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int directionCount;
    private int mapWidth;
    private int mapHeight;
    private byte[] blockedMap;
    private int blockedMask;
    private short[] pathBuffer;
    private int pathLength;
    private int openHead;
    private static final int MAX_NODES = 3000;


    public PathFinder() {
    }

    public final void setup(int mapWidth, int mapHeight, byte[] blockedMap) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.blockedMap = blockedMap;
        // tiles with any of the top three bits set are blocked
        blockedMask = -32;

        this.straightCost = 10;
        this.diagonalCost = 14;
        this.turnPenalty = 5;
        this.directionCount = 8;
        this.cameFrom = new short[MAX_NODES];
        this.openPrev = new short[MAX_NODES];
        this.openNext = new short[MAX_NODES];
        this.costSoFar = new short[MAX_NODES];
        this.heuristic = new short[MAX_NODES];
        openHead = -1;
        this.pathBuffer = new short[MAX_NODES];
        pathLength = -1;
    }

    public final void findPath(int startX, int startY, int goalX, int goalY) {
        int lastDirection = 3;
        //reset routing arrays
        for (int nodeIndex = 0; nodeIndex < MAX_NODES; nodeIndex++) {
            cameFrom[nodeIndex] = -1;
            openPrev[nodeIndex] = -1;
            openNext[nodeIndex] = -1;
            costSoFar[nodeIndex] = 0;
            heuristic[nodeIndex] = 0;
            pathBuffer[nodeIndex] = 0;
        }

        openHead = -1;

        int currentNode = (startY * mapWidth) + startX;

        while (true) {
            if (currentNode == -1) {
                break;
            }
            removeOpen(currentNode);

            short currentCost = costSoFar[currentNode];
            // a cost of -1 marks the node as closed
            costSoFar[currentNode] = -1;
            heuristic[currentNode] = -1;
            int currentX = currentNode % mapWidth;
            int currentY = currentNode / mapWidth;
            if (currentX == goalX) {
                if (currentY == goalY)
                    break;
            }

            for (int directionIndex = 0; directionIndex < directionCount; directionIndex++) {
                int targetX = currentX + DIRECTION_OFFSETS[directionIndex << 1]; //x&y pairs
                int targetY = currentY + DIRECTION_OFFSETS[(directionIndex << 1) + 1];
                if (targetX >= 0 && targetX < mapWidth) {
                    if (targetY >= 0 && targetY < mapHeight) {
                        int targetNode = (targetY * mapWidth) + targetX;

                        if (costSoFar[targetNode] != -1) {
                            int stepCost = straightCost;
                            if (directionIndex >= 4) {
                                // diagonals: not allowed past a blocked neighbouring side
                                stepCost = diagonalCost;
                                int cornerX = currentNode % mapWidth;
                                int cornerY = currentNode / mapWidth;

                                if (directionIndex == 4) {
                                    if ((blockedMap[(cornerY * mapWidth) + (cornerX - 1)] & blockedMask) != 0
                                            || (blockedMap[((cornerY - 1) * mapWidth) + cornerX] & blockedMask) != 0) {
                                        continue;
                                    }
                                } else if (directionIndex == 5) {
                                    if ((blockedMap[(cornerY * mapWidth) + (cornerX + 1)] & blockedMask) != 0
                                            || (blockedMap[((cornerY - 1) * mapWidth) + cornerX] & blockedMask) != 0) {
                                        continue;
                                    }
                                } else if (directionIndex == 6) {
                                    if ((blockedMap[(cornerY * mapWidth) + (cornerX - 1)] & blockedMask) != 0
                                            || (blockedMap[((cornerY + 1) * mapWidth) + cornerX] & blockedMask) != 0) {
                                        continue;
                                    }
                                } else if (directionIndex == 7) {
                                    if ((blockedMap[(cornerY * mapWidth) + (cornerX + 1)] & blockedMask) != 0
                                            || (blockedMap[((cornerY + 1) * mapWidth) + cornerX] & blockedMask) != 0) {
                                        continue;
                                    }
                                }
                            }

                            if ((blockedMap[(targetY * mapWidth) + targetX] & blockedMask) != 0) {
                                continue;
                            }

                            int turnCost;
                            if (lastDirection == directionIndex) {
                                turnCost = 0;
                            } else {
                                turnCost = turnPenalty;
                            }

                            int costFromStart = currentCost + stepCost + turnCost;
                            int dx = Math.abs(targetX - goalX);
                            int dy = Math.abs(targetY - goalY);
                            int heuristicValue;
                            if (directionCount == 4) {
                                heuristicValue = straightCost * (dx + dy);
                            } else {
                                if (dx > dy) {
                                    heuristicValue = (diagonalCost * dy)
                                            + (straightCost * (dx - dy));
                                } else {
                                    heuristicValue = (diagonalCost * dx)
                                            + (straightCost * (dy - dx));
                                }
                            }

                            if (openPrev[targetNode] == -1
                                    && openNext[targetNode] == -1
                                    && openHead != targetNode) { //node not in open

                                cameFrom[targetNode] = (short) currentNode;
                                costSoFar[targetNode] = (short) costFromStart;
                                heuristic[targetNode] = (short) heuristicValue;
                                insertOpen(targetNode);

                            } else if (costSoFar[targetNode] > costFromStart) { //node already on open but with a higher g score
                                costSoFar[targetNode] = (short) costFromStart;
                                cameFrom[targetNode] = (short) currentNode;
                                removeOpen(targetNode);
                                insertOpen(targetNode);
                            }
                        }
                    }
                }
            }

            currentNode = openHead;

            if (currentNode != -1) {
                short parentNode = cameFrom[currentNode];

                if (currentNode % mapWidth != parentNode % mapWidth) { //x differs from the parent
                    if (currentNode % mapWidth > parentNode % mapWidth) {    //moved right
                        lastDirection = 3;
                    } else {
                        lastDirection = 2;
                    }
                } else if (currentNode / mapWidth != parentNode / mapWidth) {    //only y differs from the parent
                    lastDirection = currentNode > parentNode ? 1 : 0;    //down or up
                } else {
                    lastDirection = 0;
                }
            }
        }

        if (currentNode == -1) {
            pathLength = -1;
            return;
        }

        pathLength = 0;

        // walk back from the goal to the start
        while (currentNode != -1) {
            int pathX = currentNode % mapWidth;
            int pathY = currentNode / mapWidth;
            pathBuffer[pathLength++] = (short) ((pathY * mapWidth) + pathX);
            currentNode = cameFrom[currentNode];
        }

        pathLength--;
    }

    public final int getPathLength() {
        return pathLength + 1;
    }

    public final int getPathX(int index) {
        return pathBuffer[index] % mapWidth;
    }

    public final int getPathY(int index) {
        return pathBuffer[index] / mapWidth;
    }

    private void insertOpen(int node) {
        int nodeCost;
        int entryCost;

        if (openHead == -1) {
            openHead = node;
        } else {
            nodeCost = costSoFar[node] + heuristic[node]; //g + h
            int entry = openHead;

            // open list is kept sorted by f = g + h
            while (entry != -1) {
                entryCost = costSoFar[entry] + heuristic[entry];
                if (nodeCost < entryCost) { //f_node < f_entry
                    if (openPrev[entry] == -1) {
                        openHead = node;
                    } else {
                        openNext[openPrev[entry]] = (short) node;
                    }

                    openPrev[node] = openPrev[entry];
                    openNext[node] = (short) entry;
                    openPrev[entry] = (short) node;
                    return;
                }

                if (openNext[entry] == -1) {
                    // append at the end of open
                    openNext[entry] = (short) node;
                    openPrev[node] = (short) entry;
                    return;
                }

                entry = openNext[entry];
            }
        }
    }

    private void removeOpen(int node) {
        if (openNext[node] != -1) {
            openPrev[openNext[node]] = openPrev[node];
        }

        if (openHead == node) {
            openHead = openNext[node];
        } else if (openPrev[node] != -1) {
            // set 'next' of the previous node on open
            openNext[openPrev[node]] = openNext[node];
        }

        openPrev[node] = -1;
        openNext[node] = -1;
    }
}
