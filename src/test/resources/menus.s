#setup
initGame
showMap
gainProp 1 0 2 2 $n
addEquip 0 0 1 0
addEquip 0 0 2 0
addMoney 100
#buy
toBuyMenu false 1 3 2
getChannel $after
#note
toNoteMenu
